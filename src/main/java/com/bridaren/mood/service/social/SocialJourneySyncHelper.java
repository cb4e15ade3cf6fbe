/*
 * Mirrors journals kept as files in the user's Google Drive into local journals, including their
 * tags and their deletions. Credentials are built from the email, two ids and the API token stored
 * in SyncPrefs, turned into a Drive service, and handed with a callback to JourneyTask. The
 * callback receives one remote journal at a time through onJournal and removed file ids through
 * onFileRemoved, and it ends with onComplete or onFailure. The Drive page token saved by
 * onComplete is the cursor: when one is present, only changes since it are synced; otherwise every
 * JSON file is read.
 */
package com.bridaren.mood.service.social;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.bridaren.mood.custom.auth.TokenAuthInitializer;
import com.bridaren.mood.custom.auth.CredentialException;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.model.social.JourneyJournal;
import com.bridaren.mood.service.MoodPredictionService;
import com.bridaren.mood.task.JourneyTask;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.SyncPrefs;

import java.util.Date;
import java.util.TimeZone;

public class SocialJourneySyncHelper {
	private static String LOG_TAG = "SocialJourneySyncHelper";
	
	
	/**
	 * Start Journey retrieving
	 * @param context Context
	 */
	public static void startRetrieving(final Context context) {
		String emailAddress = SyncPrefs.JourneyPrefs.getEmailId(context);
		// Only the email gates the in-progress state; the other stored credentials are not checked
		// here.
		if (!TextUtils.isEmpty(emailAddress)) {
			// 3: in progress
			SyncPrefs.JourneyPrefs.setLastSyncStatus(context, 3);
			Intent intent = new Intent("RETRIEVING_JOURNEY");
			context.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * The remote journal's tags become the local journal's labels, matched by name (no icon) and
	 * created when missing.
	 */
	private static void saveTags(Context context, Journal journalM, JourneyJournal journal) {
		LabelManager labelManager = LabelManager.getInstance(context);
		JournalLabelDao journalLabelDao = JournalLabelDao.getInstance(context);
		// All existing label links are removed first, so the local set ends up exactly matching
		// the remote tags; a tag dropped remotely loses its link, but the label itself stays.
		journalLabelDao.deleteJournalLabels(journalM.getJId());
		for (String tag : journal.tags) {
			// The same 0 is used for lookup and for creation, so a label made on one run is
			// matched on later runs instead of being created twice.
			Label label = labelManager.findLabel(tag, 0);
			if (label == null) {
				label = Label.createNewLabel(0, tag);
				labelManager.saveLabel(label);
			}
			journalLabelDao.insertJournalLabel(journalM.getJId(), label.getLId());
		}
	}
	
	/**
	 * Start Journey sync
	 * Remote journals are inserted, updated or deleted locally
	 * @param context Context
	 */
	public static void sync(final Context context) {
		// All credential fields and the page token are read once, before the callback is built, so
		// they reflect the prefs as they stood when this sync started.
		final String emailAddress = SyncPrefs.JourneyPrefs.getEmailId(context);
		final String id1 = SyncPrefs.JourneyPrefs.getId1(context);
		final String id2 = SyncPrefs.JourneyPrefs.getId2(context);
		final String apiToken = SyncPrefs.JourneyPrefs.getApiToken(context);
		final String pageToken = SyncPrefs.JourneyPrefs.getPageToken(context);
		
		JourneyTask.JourneySyncCallback callback = new JourneyTask.JourneySyncCallback() {
			
			@Override
			public void onProgress() {
				
			}
			
			@Override
			public void onFailure() {
				SyncPrefs.JourneyPrefs.setLastSyncDate(context, new Date().getTime());
				// 2: failed
				SyncPrefs.JourneyPrefs.setLastSyncStatus(context, 2);
				Intent intent = new Intent("RETRIEVED_JOURNEY_COMPLETED");
				context.sendBroadcast(intent);
				Log.d(LOG_TAG, "Journey sync completed with error");
			}
			
			@Override
			public void onComplete(String lastPageToken) {
				Log.d(LOG_TAG, "Journey Journals retrieved done, last page token: " + lastPageToken);
				SyncPrefs.JourneyPrefs.setPageToken(context, lastPageToken);
				SyncPrefs.JourneyPrefs.setLastSyncDate(context, new Date().getTime());
				// 1: succeeded
				SyncPrefs.JourneyPrefs.setLastSyncStatus(context, 1);
				Intent intent = new Intent("RETRIEVED_JOURNEY_COMPLETED");
				context.sendBroadcast(intent);
				Log.d(LOG_TAG, "Journey sync completed successfully");
				
				//start mood prediction service
				Intent moodPredIntent = new Intent(context, MoodPredictionService.class);
				context.startService(moodPredIntent);
			}
			
			/**
			 * Insert or update the local journal for the given remote journal.
			 */
			@Override
			public void onJournal(JourneyJournal journal) {
				Log.d(LOG_TAG, journal.getGoogleId());
				JournalRepository repo = JournalRepository.getInstance(context);
				// Journals are keyed by social type plus the remote Google id, so an edit to a
				// remote journal updates the same local row.
				Journal journalM = repo.getJournalBySocial(Journal.SOCIAL_JOURNEY, journal.getGoogleId());
				
				if (journalM == null) {
					//If journal could not be found in M, then create new journal
					journalM = Journal.createNewSocialJournal(journal.text,
							journal.getDateOfJournal(), TimeZone.getDefault().getRawOffset(), Journal.SOCIAL_JOURNEY, journal.getGoogleId(), emailAddress);
					//insert the journal
					long rowId = repo.addJournal(journalM);
					if (rowId >= 0) {
						// Tags are saved only after a successful insert, since the label links are
						// keyed by the new journal's JID.
						saveTags(context, journalM, journal);
						Intent intent = new Intent("INSERT");
						intent.putExtra("JID", journalM.getJId());
						context.sendBroadcast(intent);
					}
				} else {
					// Mood and its source are carried over unchanged, so re-syncing edited text
					// does not reset a prediction here.
					Journal.updateJournal(journalM, journal.text,
							journal.getDateOfJournal(), TimeZone.getDefault().getRawOffset(), journalM.getMood(), journalM.getMoodComputedBy());
					//update the journal to DB
					repo.updateJournal(journalM);
					saveTags(context, journalM, journal);
					//broadcast the updated journal
					Intent intent = new Intent("UPDATE");
					intent.putExtra("JID", journalM.getJId());
					context.sendBroadcast(intent);
				}
			}
			
			/**
			 * Delete corresponding journal in M
			 */
			@Override
			public void onFileRemoved(String googleId) {
				JournalRepository repo = JournalRepository.getInstance(context);
				JournalLabelDao journalLabelDao = JournalLabelDao.getInstance(context);
				// A removal for a journal that was never synced locally is ignored and nothing is
				// broadcast.
				Journal journalToDelete = repo.getJournalBySocial(Journal.SOCIAL_JOURNEY, googleId);
				if (journalToDelete != null) {
					repo.deleteJournal(journalToDelete.getJId());
					//delete its labels from DB
					journalLabelDao.deleteJournalLabels(journalToDelete.getJId());
					
					Intent intent = new Intent("DELETE");
					intent.putExtra("JID", journalToDelete.getJId());
					context.sendBroadcast(intent);
				}
			}
		};
		
		//email address is a must to initialize Credential
		if (!TextUtils.isEmpty(emailAddress)) {
			//Build creds here
			TokenAuthInitializer credential = TokenAuthInitializer
					.create(context).setBackOff(new ExponentialBackOff());
			credential.withCredentials(emailAddress, id1, id2, apiToken);
			Drive service = null;
			try {
				service = DriveHelper.buildDriveService(credential);
			} catch (CredentialException e) {
				// If building the service fails, the sync does not start and is recorded as failed.
				e.printStackTrace();
				// onFailure is called directly here, so status 2 and the completion broadcast
				// happen even though JourneyTask never ran.
				callback.onFailure();
			}
			
			if (service != null) {
				// A saved page token means an earlier sync completed, so only changes are fetched;
				// otherwise all files are listed from scratch.
				if (!TextUtils.isEmpty(pageToken)) {
					JourneyTask.syncChanges(service, pageToken, callback);
				} else {
					JourneyTask.syncJsonFiles(service, callback);
				}
			}
		}
	}
}
