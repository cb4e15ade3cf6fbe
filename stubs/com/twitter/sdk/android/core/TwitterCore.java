/*
 * Stand-in for the Twitter Kit's TwitterCore: l() is the API client of the active session.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.Twitter;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    public static TwitterCore getInstance() {
        return instance;
    }

    public TwitterApiClient l() {
        return new TwitterApiClient(Twitter.context());
    }
}
