/*
 * Restores journals from a backup zip taken either from Google Drive (the "ARG_GOOGLE_ID" extra,
 * downloaded to temp.zip) or from a File in "ARG_FILE"; the Drive id wins when both are present.
 * restoreFromZip first reads package.json and hands the archive to restoreV1 only for version 1.
 * restoreV1 inserts or updates each journal entry, maps its labels to local labels by name and
 * icon (creating missing ones), links them, and broadcasts "INSERT" or "UPDATE" with the id.
 * "RESTORING" is broadcast repeatedly as progress, and each run ends with one success or fail
 * broadcast.
 */
package com.bridaren.mood.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.bridaren.mood.custom.exclusion.DateAdapter;
import com.bridaren.mood.custom.auth.CredentialBuilder;
import com.bridaren.mood.custom.auth.CredentialException;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.model.PackageInfo;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.SyncPrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreService extends IntentService {

	private final String logTag = "RestoreService";

	public RestoreService() {
		super("");
	}

	public RestoreService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(logTag, "Restore service starts");
		Context context = getApplicationContext();
		File source = null;

		// From Google Drive
		if(intent.hasExtra("ARG_GOOGLE_ID")){
			String gid = intent.getStringExtra("ARG_GOOGLE_ID");
			source = downloadBackup(context, gid);
		}

		// From file
		else if(intent.hasExtra("ARG_FILE")) {
			source = (File) intent.getSerializableExtra("ARG_FILE");
		}
		boolean success = false;
		// A missing file, including a failed download, skips the restore and reports failure.
		if(source != null && source.exists()) {
			success = restoreFromZip(context, source);
		}
		broadcastRestoreResult(context, success);
		Log.d(logTag, "Restore service ends");
	}

	private void notifyRestoring(Context context){
		context.sendBroadcast(new Intent("RESTORING"));
	}

	private void broadcastRestoreResult(Context context, boolean success){
		String action = success ? "RESTORING_COMPLETED_SUCCESS" : "RESTORING_COMPLETED_FAIL";
		context.sendBroadcast(new Intent(action));
	}
	
	/**
	 * Returns the downloaded zip only when a non-empty file was written; every failure path ends
	 * at the final return null.
	 */
	private File downloadBackup(Context context, String fileId){
		File output = null;
		notifyRestoring(context);
		CredentialBuilder cb = CredentialBuilder.forScopes(context, DriveHelper.getDriveScopes()).setBackOff(new ExponentialBackOff());
		String email = SyncPrefs.GooglePrefs.getUserId(context);
		if(!TextUtils.isEmpty(email)){
			cb.setAccountName(email);
			Log.d(logTag, "Google: Credential is "+email);
			Drive drive = null;
			try {
				drive = DriveHelper.buildDriveService(cb);
				Log.d(logTag, "Google: Got credential!");
			} catch (CredentialException e) {
				e.printStackTrace();
				if(e.getErrorType() == CredentialException.TYPE_GOOGLE_PLAY_SERVICES)
					Log.e(logTag, "Google: Error Getting Service!");
			}
			notifyRestoring(context);
			if(drive != null){
				com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
				file.setId(fileId);
				// A fixed name, so every Drive restore writes to the same path in the compress
				// directory.
				output = new File(FileUtils.getCompressDir(context), "temp.zip");
				notifyRestoring(context);
				try {
					Pair<InputStream, String> result = DriveHelper.openDownloadStream(drive, file);
					// A null stream means the download failed; result.second holds the message
					// that is logged.
					if(result.first != null){
						notifyRestoring(context);
						FileUtils.copyStreamToFile(result.first, output);
						notifyRestoring(context);
						// A zero-length file is treated as a failed save.
						if(output.length() > 0 && output.exists()){
							Log.i(logTag, "Restore Download completed, size: "+output.length());
							return output;
						}else {
							Log.e(logTag, "Restore failed: Unable to save zip");
						}
					} else{
						Log.e(logTag, "Restore Download failed: "+result.second);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private boolean restoreFromZip(Context context, File source){
		boolean isSuccess = false;
		notifyRestoring(context);
		// Must match the Gson setup in BackupService so dates and excluded fields read back the
		// same way.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setExclusionStrategies(new DateAdapter()).create();
		ZipFile zipFile = null;
		PackageInfo pk = null;
		try {
			zipFile = new ZipFile(source);
			// package.json is read in its own open/close pass; restoreV1 reopens the archive for
			// the journal entries.
			ZipEntry packageEntry = zipFile.getEntry("package.json");
			if(packageEntry != null){
				pk = gson.fromJson(FileUtils.readStream(zipFile.getInputStream(packageEntry)), PackageInfo.class);
			}
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		} finally {
			if(zipFile != null){
				try{
					zipFile.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		if(pk != null){
			Log.d(logTag, "Package version: "+pk.version);
			// Any version other than 1 returns false without changing data.
			if(pk.version == 1){
				isSuccess = restoreV1(context, source, gson);
			}
		} else {
			Log.d(logTag, "Package.json not found");
		}

		return isSuccess;
	}

	private boolean restoreV1(Context context, File source, Gson gson){
		boolean isSuccess = false;
		Log.d(logTag, "Processing restore v1...");
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(source);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(zipFile != null){
			// Success is set once the zip opens; failures on single entries later do not change
			// it.
			isSuccess = true;

			JournalRepository jr = JournalRepository.getInstance(context);
			LabelManager lm = LabelManager.getInstance(context);
			JournalLabelDao jld = JournalLabelDao.getInstance(context);

			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				// The match ignores case; every other entry is parsed as a journal JSON.
				if (!entry.getName().equalsIgnoreCase("package.json")) {
					Log.d(logTag, "Getting from zip: " + entry.getName());
					Journal journal = null;
					try { // Files with journal
						journal = gson.fromJson(FileUtils.readStream(zipFile.getInputStream(entry)), Journal.class);
						// An empty entry, such as a folder, parses to no journal and is skipped.
						if (journal != null) journal.processPreviewText();
					} catch (IOException | JsonParseException e) {
						e.printStackTrace();
					}
					if (journal != null) {
						Log.d(logTag, "Journal " + journal.getJId());
						String action = null;
						// Insert or update to db
						if (jr.getJournalById(journal.getJId(), true) == null) {
							// A negative id leaves action null, so no broadcast is sent, yet the
							// labels below are still linked.
							long id = jr.addJournal(journal);
							if (id >= 0) {
								action = "INSERT";
							}
						} else {
							jr.updateJournal(journal);
							action = "UPDATE";
						}

						// Set the label id for each label
						ArrayList<Label> labels = journal.getLabels();
						ArrayList<Label> updated = new ArrayList<>();
						Label localLabel = null;
						for (Label label : labels) {
							// Labels are matched locally by activity name and icon id, not by the
							// ids stored in the backup.
							localLabel = lm.findLabel(label.getActivityName(),
									label.getIconId());
							if (localLabel == null) {
								localLabel = Label.createNewLabel(
										label.getIconId(),
										label.getActivityName());
								lm.saveLabel(localLabel);
								updated.add(localLabel);
							} else {
								updated.add(localLabel);
							}
						}

						// Update journal label
						for (Label label : updated) {
							// A label without an id after saving is not linked to the journal.
							if (label.hasLId()) {
								jld.insertJournalLabel(journal.getJId(), label.getLId());
							}
						}

						if (action != null) {
							Intent intent = new Intent(action);
							intent.putExtra("JID", journal.getJId());
							context.sendBroadcast(intent);
						}
					}
				}
			}
			// Closed only after all entries are processed, because each entry's stream reads from
			// this ZipFile.
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
}
