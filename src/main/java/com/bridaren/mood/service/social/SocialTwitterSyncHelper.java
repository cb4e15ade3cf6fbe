/*
 * Turns the stored Twitter user's timeline into local journals using the shared sync-status
 * protocol: status 3 and a RETRIEVING broadcast on start, then status 1 or 2 with a completion
 * broadcast. sync passes a callback to TwitterTask, which delivers tweet batches to onTweets and
 * finishes with onComplete or onError. Tweets are matched to journals by their id, so repeated
 * runs update journals instead of duplicating them. The tweet id saved by onComplete is the cursor
 * that makes later runs incremental.
 */
package com.bridaren.mood.service.social;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.service.MoodPredictionService;
import com.bridaren.mood.task.TwitterTask;
import com.bridaren.mood.task.date.TwitterDateParser;
import com.bridaren.mood.util.SyncPrefs;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Date;

public class SocialTwitterSyncHelper {
	private static String LOG_TAG = "SocialTwitterSyncHelper";
	
	
	public static void startRetrieving(final Context context) {
		long userId = SyncPrefs.TwitterPrefs.getUserId(context);
		
		// A negative stored user id skips the sync entirely and leaves the status unchanged.
		if (userId >= 0) {
			// 3: in progress
			SyncPrefs.TwitterPrefs.setLastSyncStatus(context, 3);
			Intent intent = new Intent("RETRIEVING_TWITTER");
			context.sendBroadcast(intent);
		}
	}
	
	public static void sync(final Context context) {
		final long userId = SyncPrefs.TwitterPrefs.getUserId(context);
		
		if (userId >= 0) {
			TwitterTask.TwitterTimelineCallback callback = new TwitterTask.TwitterTimelineCallback() {
				
				@Override
				public void onTweets(ArrayList<Tweet> tweets) {
					if (tweets.size() > 0) {
						Log.d(LOG_TAG, "Tweets retrieved at size: " + tweets.size());
						JournalRepository repo = JournalRepository.getInstance(context);
						
						for (Tweet tweet : tweets) {
							Log.d(LOG_TAG, "Tweet: " + tweet.text + " " + tweet.createdAt);
							// A result of -1 is treated as unparseable, and that tweet is skipped
							// without creating a journal.
							long parsedMillis = TwitterDateParser.parse(tweet.createdAt);
							
							if (parsedMillis != -1L) {
								Journal journal = repo.getJournalBySocial(Journal.SOCIAL_TWITTER, String.valueOf(tweet.getId()));
								if (journal == null) {
									// Unlike the other helpers, the offset comes from the tweet's
									// user rather than the device, multiplied by 1000; for
									// example, 3600 becomes 3600000, matching the millisecond
									// offsets from getRawOffset.
									journal = Journal.createNewSocialJournal(tweet.text,
											new Date(parsedMillis),tweet.user.utcOffset * 1000, Journal.SOCIAL_TWITTER, String.valueOf(tweet.getId()), String.valueOf(userId));
									
									long rowId = repo.addJournal(journal);
									if (rowId >= 0) {
										Intent intent = new Intent("INSERT");
										intent.putExtra("JID", journal.getJId());
										context.sendBroadcast(intent);
									}
								} else {
									Journal.updateJournal(journal, tweet.text,
											new Date(parsedMillis),
											tweet.user.utcOffset * 1000, journal.getMood(), journal.getMoodComputedBy());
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
				}
				
				@Override
				public void onProgress() {
					
				}
				
				@Override
				public void onError() {
					SyncPrefs.TwitterPrefs.setLastSyncDate(context, new Date().getTime());
					// 2: failed
					SyncPrefs.TwitterPrefs.setLastSyncStatus(context, 2);
					Intent intent = new Intent("RETRIEVED_TWITTER_COMPLETED");
					context.sendBroadcast(intent);
					Log.d(LOG_TAG, "Twitter sync completed with error");
				}
				
				@Override
				public void onComplete(long maxId) {
					Log.d(LOG_TAG, "Tweets retrieved done, LatestId: " + maxId);
					// maxId advances only here, so after onError the next run resumes from the
					// same id.
					SyncPrefs.TwitterPrefs.setMaxId(context, maxId);
					SyncPrefs.TwitterPrefs.setLastSyncDate(context, new Date().getTime());
					// 1: succeeded
					SyncPrefs.TwitterPrefs.setLastSyncStatus(context, 1);
					Intent intent = new Intent("RETRIEVED_TWITTER_COMPLETED");
					context.sendBroadcast(intent);
					Log.d(LOG_TAG, "Twitter sync completed successfully");
					
					//start mood prediction service
					Intent moodPredIntent = new Intent(context, MoodPredictionService.class);
					context.startService(moodPredIntent);
				}
			};
			
			//Check first whether it is first sync
			long maxId = SyncPrefs.TwitterPrefs.getMaxId(context);
			// A negative saved id means no sync has completed yet, so the full timeline is
			// requested; otherwise fetching starts from the saved id.
			if (maxId >= 0) {
				TwitterTask.fetchTimelineSince(userId, maxId, callback);
			} else {
				TwitterTask.fetchTimeline(userId, callback);
			}
			
		}
	}
}
