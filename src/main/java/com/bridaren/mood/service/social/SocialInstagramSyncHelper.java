/*
 * Copies the captioned Instagram media of the active session's user into local journals, following
 * the same status-and-broadcast protocol as the other social helpers. Both entry points get the
 * session from a fresh InstagramHelper.createInstagram and go on only if it has a user and is
 * active. sync wraps the access token in an InstagramRequest and passes it, with a callback, to
 * InstagramTask, which feeds media lists to onMedia and ends with onComplete or onError. The last
 * media id saved by onComplete is the cursor the next sync reads to choose an incremental or a
 * full fetch.
 */
package com.bridaren.mood.service.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.social.InstagramResponse;
import com.bridaren.mood.service.MoodPredictionService;
import com.bridaren.mood.task.InstagramTask;
import com.bridaren.mood.util.InstagramHelper;
import com.bridaren.mood.util.SyncPrefs;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.londatiga.android.instagram.InstagramRequest;
import net.londatiga.android.instagram.InstagramSession;

@SuppressLint("LongLogTag")
public class SocialInstagramSyncHelper {
	private static String LOG_TAG = "SocialInstagramSyncHelper";
	
	
	public static void startRetrieving(final Context context) {
		InstagramSession session = InstagramHelper.createInstagram(context).getSession();
		
		// Sync runs only with a session that has a user and passes isActive(); otherwise the status is
		// left unchanged and nothing is broadcast.
		if (session != null && session.getUser() != null && session.isActive()) {
			// 3: in progress
			SyncPrefs.InstagramPrefs.setLastSyncStatus(context, 3);
			Intent intent = new Intent("RETRIEVING_INSTAGRAM");
			context.sendBroadcast(intent);
		}
	}
	
	public static void sync(final Context context) {
		InstagramSession session = InstagramHelper.createInstagram(context).getSession();
		
		if (session != null && session.getUser() != null && session.isActive()) {
			// The session user's id is stored as the owner of every journal created in this run.
			final String userId = session.getUser().id;
			
			InstagramRequest instagramApi = new InstagramRequest(session.getAccessToken());
			InstagramTask.InstagramMediaCallback callback = new InstagramTask.InstagramMediaCallback() {
				
				@Override
				public void onProgress() {
					
				}
				
				@Override
				public void onError() {
					// A failure records the attempt time as well as status 2, and sends the same
					// completion broadcast as success, so listeners must read the status to tell
					// the two apart.
					SyncPrefs.InstagramPrefs.setLastSyncDate(context, new Date().getTime());
					// 2: failed
					SyncPrefs.InstagramPrefs.setLastSyncStatus(context, 2);
					Intent intent = new Intent("RETRIEVED_INSTAGRAM_COMPLETED");
					context.sendBroadcast(intent);
					Log.d(LOG_TAG, "Instagram sync completed with error");
				}
				
				@Override
				public void onMedia(List<InstagramResponse.Data> medias) {
					if (medias.size() > 0) {
						Log.d(LOG_TAG, "Instagram retrieved at size: " + medias.size());
						JournalRepository repo = JournalRepository.getInstance(context);
						
						for (InstagramResponse.Data media : medias) {
							// Media with no caption, or a caption of only whitespace, are skipped,
							// so image-only posts never become journals.
							if (media.caption == null || media.caption.text.trim().isEmpty()) {
								continue;
							}
							Log.d(LOG_TAG, "Instagram: " + media.id + " " + media.caption.text + " " + media.createdTime);
							Date createdTs = media.getCreatedTime();
							// Matching on social type and media id keeps repeated syncs from
							// creating duplicates; a found journal is rewritten with its existing
							// mood.
							Journal journal = repo.getJournalBySocial(Journal.SOCIAL_INSTAGRAM, media.id);
							
							if (journal == null) {
								//If journal could not be found in M, then create new journal
								journal = Journal.createNewSocialJournal(media.caption.text,
										createdTs, TimeZone.getDefault().getRawOffset(), Journal.SOCIAL_INSTAGRAM, media.id, userId);
								//insert the journal
								long rowId = repo.addJournal(journal);
								// INSERT is broadcast only when the returned row id is
								// non-negative.
								if (rowId >= 0) {
									Intent intent = new Intent("INSERT");
									intent.putExtra("JID", journal.getJId());
									context.sendBroadcast(intent);
								}
							} else {
								Journal.updateJournal(journal, media.caption.text, createdTs,
										TimeZone.getDefault().getRawOffset(), journal.getMood(), journal.getMoodComputedBy());
								//update the journal to DB
								repo.updateJournal(journal);
								//broadcast the updated journal
								Intent intent = new Intent("UPDATE");
								intent.putExtra("JID", journal.getJId());
								context.sendBroadcast(intent);
							}
						}
					}
				}
				
				@Override
				public void onComplete(String maxId) {
					Log.d(LOG_TAG, "Instagram retrieved done, MaxId: " + maxId);
					// The cursor moves only here, so a failed run keeps the previous last id and
					// the next sync starts from it again.
					SyncPrefs.InstagramPrefs.setLastId(context, maxId);
					SyncPrefs.InstagramPrefs.setLastSyncDate(context, new Date().getTime());
					// 1: succeeded
					SyncPrefs.InstagramPrefs.setLastSyncStatus(context, 1);
					Intent intent = new Intent("RETRIEVED_INSTAGRAM_COMPLETED");
					context.sendBroadcast(intent);
					Log.d(LOG_TAG, "Instagram sync completed successfully");
					
					//start mood prediction service
					Intent moodPredIntent = new Intent(context, MoodPredictionService.class);
					context.startService(moodPredIntent);
				}
			};
			
			//Check whether it is the first sync
			String lastId = SyncPrefs.InstagramPrefs.getLastId(context);
			// An empty stored id means no sync has succeeded yet, so all recent media are fetched;
			// otherwise the saved id is passed to fetchRecentMediaSince.
			if (!TextUtils.isEmpty(lastId)) {
				InstagramTask.fetchRecentMediaSince(instagramApi, lastId, callback);
			} else {
				InstagramTask.fetchRecentMedia(instagramApi, callback);
			}
		}
	}
}
