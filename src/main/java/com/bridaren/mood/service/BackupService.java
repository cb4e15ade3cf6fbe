/*
 * Builds a zip backup of all journals and uploads it to the Google Drive app data folder, on the
 * IntentService worker thread. onHandleIntent broadcasts a start action and sets sync status 3,
 * then createBackupFile writes one JSON entry per journal plus a package.json with version 1, and
 * uploadBackup sends the zip using the stored account. recordLastSyncDate stores a timestamp and
 * replaces status 3 with 1 when the upload returns a file, or with 2 on any failure. A completion
 * broadcast follows in every case, so listeners must read the outcome from the sync preferences.
 */
package com.bridaren.mood.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bridaren.mood.custom.exclusion.DateAdapter;
import com.bridaren.mood.custom.auth.CredentialBuilder;
import com.bridaren.mood.custom.auth.CredentialException;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.PackageInfo;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.SyncPrefs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupService extends IntentService {

	private final String logTag = "BackupService";

	/**
	 * Android creates the service through this no-argument constructor; the worker thread name is
	 * left empty.
	 */
	public BackupService() {
		super("");
	}

	public BackupService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(logTag, "Backup service starts");
		Context context = getApplicationContext();
		notifyProcessing(context);
		// A null return means an error while writing entries; if the output file could not be
		// opened, the path of a file that was never created is returned, and exists() catches that
		// case.
		File backupFile = createBackupFile();
		if (backupFile != null && backupFile.exists()) {
			// Upload the data to drive
			uploadBackup(context, backupFile);
		} else {
			// No usable zip counts as a failed sync, and nothing is uploaded.
			recordLastSyncDate(context, false);
		}
		// Sent after both success and failure, so it carries no outcome.
		notifyCompleted(context);
		Log.d(logTag, "Backup service ends");
	}

	private void notifyProcessing(Context context) {
		Intent progress = new Intent("BACKING_UP");
		context.sendBroadcast(progress);
		// Status 3 marks the run as started; recordLastSyncDate later overwrites it with 1 or 2.
		SyncPrefs.GooglePrefs.setLastSyncStatus(context, 3);
	}

	private void notifyCompleted(Context context) {
		Intent progress = new Intent("BACKUP_UP_COMPLETED");
		context.sendBroadcast(progress);
	}

	private void recordLastSyncDate(Context context, boolean success) {
		Date now = new Date();
		SyncPrefs.GooglePrefs.setLastSyncDate(context, now.getTime());
		// The timestamp is written on failure too, so the stored date is that of the last attempt,
		// not the last success.
		SyncPrefs.GooglePrefs.setLastSyncStatus(context, success ? 1 : 2);
	}

	private File createBackupFile(){
		Date now = new Date();
		Context context = getApplicationContext();
		File compressDir = FileUtils.getCompressDir(context);
		// The millisecond timestamp gives each run its own file name; earlier backups in the
		// directory are not removed here.
		final File backupFile = new File(compressDir, "moodcast-backup-"+now.getTime()+".zip");
		// RestoreService builds Gson with this same date format and exclusion strategy, so
		// changing either breaks reading existing backups.
		final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setExclusionStrategies(new DateAdapter()).create();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(backupFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Skipping here still returns backupFile, which does not exist, so the caller's exists()
		// check rejects it.
		if(fos != null){
			final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
			try {
				JournalRepository jr = JournalRepository.getInstance(context);
				// The range from epoch 0 to now selects every journal dated up to this moment.
				jr.forEachJournal(new Date(0), new Date(), new JournalRepository.JournalCallback() {
					@Override
					public void onJournal(Journal journal) {
						final int BUFF_SIZE = 1024;
						final byte[] buff = new byte[BUFF_SIZE];
						String jId = journal.getJId();
						String data = gson.toJson(journal);
						// Each entry is named after the journal id, so RestoreService treats every
						// entry other than package.json as one journal.
						ZipEntry entry = new ZipEntry(jId+".json");
						InputStream is = null;
						// IOExceptions for a single journal are caught inside the callback, so
						// they never reach the outer catch and the backup continues with the rest.
						try {
							is = new ByteArrayInputStream(data.getBytes("UTF-8"));
							is = new BufferedInputStream(is, BUFF_SIZE);
							zos.putNextEntry(entry);
							int len;
							// Copies through a 1024-byte buffer; the entry is closed implicitly by
							// the next putNextEntry or by zos.close().
							while((len = is.read(buff, 0, BUFF_SIZE)) != -1){
								zos.write(buff, 0, len);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(is != null){
								try{
									is.close();
								}catch (IOException e){e.printStackTrace();}
							}
						}
					}
				});

				// Written last; RestoreService requires this entry and version 1, otherwise it
				// restores nothing.
				ZipEntry entry = new ZipEntry("package.json");
				final int BUFF_SIZE = 1024;
				final byte[] buff = new byte[BUFF_SIZE];
				InputStream is = new ByteArrayInputStream(gson.toJson(new PackageInfo(1)).getBytes("UTF-8"));
				is = new BufferedInputStream(is, BUFF_SIZE);
				zos.putNextEntry(entry);
				int len;
				while((len = is.read(buff, 0, BUFF_SIZE)) != -1){
					zos.write(buff, 0, len);
				}
			} catch (Exception e){
				e.printStackTrace();
				return null;
			} finally {
				try {
					// Closing writes the zip's central directory; without it the archive cannot be
					// opened by ZipFile on restore.
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return backupFile;
	}

	private void uploadBackup(Context context, File file){
		com.google.api.services.drive.model.File uploaded = null;
		CredentialBuilder cb = CredentialBuilder.forScopes(context, DriveHelper.getDriveScopes()).setBackOff(new ExponentialBackOff());
		String email = SyncPrefs.GooglePrefs.getUserId(context);
		// Without a stored account the upload is not attempted and status 2 is recorded.
		if(!TextUtils.isEmpty(email)){
			cb.setAccountName(email);
			Log.d(logTag, "Google: Credential is "+email);
			Drive drive = null;
			try {
				drive = DriveHelper.buildDriveService(cb);
				Log.d(logTag, "Google: Got credential!");
			} catch (CredentialException e) {
				e.printStackTrace();
				// Every CredentialException leaves drive null; only the Play Services type gets an
				// extra error log.
				if(e.getErrorType() == CredentialException.TYPE_GOOGLE_PLAY_SERVICES)
					Log.e(logTag, "Google: Error Getting Service!");
			}
			
			if(drive != null){
				try {
					// The Drive file takes the local file's name and goes to the app data folder;
					// an exception leaves uploaded null.
					uploaded = DriveHelper.uploadFile(drive, file.getName(), "", "application/zip", file.getAbsolutePath(), "appDataFolder");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a non-null returned file counts as success (status 1); anything else
				// records status 2.
				if(uploaded != null){
					Log.i(logTag, "Google: Successfully uploaded file "+uploaded.getName()+" "+uploaded.getId());
					recordLastSyncDate(context, true);
				} else{
					recordLastSyncDate(context, false);
				}
			} else {
				recordLastSyncDate(context, false);
			}
		}else {
			Log.d(logTag, "Google: Credential is EMPTY");
			recordLastSyncDate(context, false);
		}
	}
}
