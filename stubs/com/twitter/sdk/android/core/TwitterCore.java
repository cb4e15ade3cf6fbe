/*
 * Stand-in for the Twitter Kit's TwitterCore, whose API client serves the active session.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.Twitter;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    public static TwitterCore getInstance() {
        return instance;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(Twitter.context());
    }
}
