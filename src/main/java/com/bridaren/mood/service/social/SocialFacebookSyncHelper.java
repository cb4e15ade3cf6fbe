/*
 * Mirrors the signed-in user's Facebook posts into local journals and reports progress through
 * SyncPrefs status values and broadcasts. startRetrieving does nothing more than mark the sync as
 * in progress. sync builds a callback and hands it to FacebookTask, which delivers batches of
 * posts and then calls onComplete or onError. Each post is looked up by its Facebook id, so
 * repeated syncs update journals rather than duplicate them. The saved newest creation time, in
 * seconds, is the cursor shared between runs: onComplete writes it, and the next sync reads it to
 * choose an incremental or a full fetch.
 */
package com.bridaren.mood.service.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.social.FbPost;
import com.bridaren.mood.service.MoodPredictionService;
import com.bridaren.mood.task.FacebookTask;
import com.bridaren.mood.util.SyncPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("LongLogTag")
public class SocialFacebookSyncHelper {
	private static String LOG_TAG = "SocialFacebookSyncHelper";
	
	/**
	 * Start Facebook retrieving
	 * @param context Context
	 */
	public static void startRetrieving(final Context context) {
		String userId = SyncPrefs.FacebookPrefs.getUserId(context);
		
		// With no stored user id nothing is written or broadcast, so the status stays whatever the
		// last sync left.
		if (!TextUtils.isEmpty(userId)) {
			// 3: in progress
			SyncPrefs.FacebookPrefs.setLastSyncStatus(context, 3);
			Intent intent = new Intent("RETRIEVING_FACEBOOK");
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Start Facebook sync
	 * @param context Context
	 */
	public static void sync(final Context context) {
		final String userId = SyncPrefs.FacebookPrefs.getUserId(context);
		
		if (!TextUtils.isEmpty(userId)) {
			FacebookTask.FacebookPostsCallback callback = new FacebookTask.FacebookPostsCallback() {
				
 				@Override
				public void onPosts(ArrayList<FbPost> posts) {
					// An empty batch is ignored; only onComplete or onError change the completion
					// state.
					if (posts.size() > 0) {
						Log.d(LOG_TAG, "Posts retrieved at size: " + posts.size());
						JournalRepository repo = JournalRepository.getInstance(context);
						for (FbPost post : posts) {
							Log.d(LOG_TAG, "Post: " + post.status + " " + post.createdTime);
							long createdTs = post.createdTime.getTime();
							// Looking up by social type plus post id keeps re-syncs from
							// duplicating journals: a found journal is overwritten in place and
							// keeps its mood and whoever computed it.
							Journal journal = repo.getJournalBySocial(Journal.SOCIAL_FACEBOOK, post.id);
							
							if (journal == null) {
								//If journal could not be found in M, then create new journal
								journal = Journal.createNewSocialJournal(post.status,
										new Date(createdTs), TimeZone.getDefault().getRawOffset(), Journal.SOCIAL_FACEBOOK, post.id, userId);
								//insert the journal
								long rowId = repo.addJournal(journal);
								// INSERT is broadcast only for a non-negative row id; a negative
								// result sends nothing.
								if (rowId >= 0) {
									Intent intent = new Intent("INSERT");
									intent.putExtra("JID", journal.getJId());
									context.sendBroadcast(intent);
								}
							} else {
								Journal.updateJournal(journal, post.status,
										new Date(createdTs),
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
				public void onProgress() {
					
				}
				
				@Override
				public void onError() {
					Log.d(LOG_TAG, "Facebook sync completed with error");
					SyncPrefs.FacebookPrefs.setLastSyncDate(context, new Date().getTime());
					// 2: failed
					SyncPrefs.FacebookPrefs.setLastSyncStatus(context, 2);
					Intent intent = new Intent("RETRIEVED_FACEBOOK_COMPLETED");
					context.sendBroadcast(intent);
				}
				
				@Override
				public void onComplete(long lastCreatedTimeSec) {
					Log.d(LOG_TAG, "Posts retrieved done, Max Date: " + lastCreatedTimeSec);
					// The cursor advances only here, so after onError the next sync asks for the
					// same range again.
					SyncPrefs.FacebookPrefs.setMaxDateSec(context, lastCreatedTimeSec);
					Log.d(LOG_TAG, "Facebook sync completed successfully");
					SyncPrefs.FacebookPrefs.setLastSyncDate(context, new Date().getTime());
					// 1: succeeded
					SyncPrefs.FacebookPrefs.setLastSyncStatus(context, 1);
					Intent intent = new Intent("RETRIEVED_FACEBOOK_COMPLETED");
					context.sendBroadcast(intent);
					
					//start mood prediction service
					Intent moodPredIntent = new Intent(context, MoodPredictionService.class);
					context.startService(moodPredIntent);
				}
			};
			
			// Check whether it is first sync
			long maxDateSec = SyncPrefs.FacebookPrefs.getMaxDateSec(context);
			// A negative stored value marks the first sync and triggers a full fetch. Otherwise
			// fetching starts one second after the newest post seen; for example, a saved 1500
			// requests from 1501.
			if (maxDateSec >= 0) {
				FacebookTask.fetchPostsSince(maxDateSec + 1, callback);	
			} else {
				FacebookTask.fetchPosts(callback);
			}
		}
	}
}
