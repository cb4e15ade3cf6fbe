/*
 * Stand-in for the Twitter kit: keeps the auth config it is made with and the app's context that
 * the Fabric stand-in gives it.
 */
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    private static Context context;
    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** Called by the Fabric stand-in when the kits are started. */
    public void start(Context context) {
        Twitter.context = context.getApplicationContext();
    }

    public static Context context() {
        return context;
    }

    public static SessionManager getSessionManager() {
        return new SessionManager(context);
    }

    public static void logOut() {
        getSessionManager().clearActiveSession();
    }
}
