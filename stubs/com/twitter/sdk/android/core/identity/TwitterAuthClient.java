/*
 * Stand-in for the Twitter Kit's TwitterAuthClient: signing in gives the account of
 * <files dir>/stubs/twitter/account.json at once (no web page), makes it the active session and
 * reports it; without that file the sign-in fails.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        User account = TwitterApiClient.account(activity);
        if (account == null) {
            callback.failure(new TwitterException("No Twitter account in stubs/twitter/account.json"));
            return;
        }
        TwitterSession session = new TwitterSession(account.id);
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the stand-in's sign-in has already finished in authorize
    }
}
