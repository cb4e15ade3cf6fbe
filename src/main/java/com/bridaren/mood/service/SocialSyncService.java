/*
 * Runs social-network synchronisation chosen by the intent action: each of the four known actions
 * calls that helper's startRetrieving and then its sync. Any other action runs all four, starting
 * retrieval on every helper before any sync runs.
 */
package com.bridaren.mood.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridaren.mood.service.social.SocialFacebookSyncHelper;
import com.bridaren.mood.service.social.SocialInstagramSyncHelper;
import com.bridaren.mood.service.social.SocialJourneySyncHelper;
import com.bridaren.mood.service.social.SocialTwitterSyncHelper;

public class SocialSyncService extends IntentService {

	public SocialSyncService(){
		super("");
	}

	public SocialSyncService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, for example when the service is restarted; it
		// is ignored here.
		if(intent != null){
			Log.d("SocialSyncService", "Start handle intent!");
			Context context = getApplicationContext();
			if(intent.getAction().equals("ACTION_SYNC_TWITTER")){
				Log.d("SocialSyncService", "Twitter sync service commences");
				// startRetrieving is called before sync in every branch, keeping the same order
				// for each helper.
				SocialTwitterSyncHelper.startRetrieving(context);
				SocialTwitterSyncHelper.sync(context);
			} else if(intent.getAction().equals("ACTION_SYNC_FACEBOOK")){
				Log.d("SocialSyncService", "Facebook sync service commences");
				SocialFacebookSyncHelper.startRetrieving(context);
				SocialFacebookSyncHelper.sync(getApplicationContext());
			} else if(intent.getAction().equals("ACTION_SYNC_JOURNEY")){
				Log.d("SocialSyncService", "Journey sync service commences");
				SocialJourneySyncHelper.startRetrieving(context);
				SocialJourneySyncHelper.sync(getApplicationContext());
			} else if(intent.getAction().equals("ACTION_SYNC_INSTAGRAM")){
				Log.d("SocialSyncService", "Instagram sync service commences");
				SocialInstagramSyncHelper.startRetrieving(context);
				SocialInstagramSyncHelper.sync(getApplicationContext());
			} else {
				// The fallback covers every unmatched action; the sync order (Facebook, Twitter,
				// Instagram, Journey) differs from the startRetrieving order.
				Log.d("SocialSyncService", "All sync services commence");
				SocialTwitterSyncHelper.startRetrieving(context);
				SocialFacebookSyncHelper.startRetrieving(context);
				SocialJourneySyncHelper.startRetrieving(context);
				SocialInstagramSyncHelper.startRetrieving(context);
				SocialFacebookSyncHelper.sync(getApplicationContext());
				SocialTwitterSyncHelper.sync(getApplicationContext());
				SocialInstagramSyncHelper.sync(getApplicationContext());
				SocialJourneySyncHelper.sync(getApplicationContext());
			}
		}
    }

}
