/*
 * Stand-in for the Twitter kit (com.twitter.sdk.android.Twitter, which the kit loader is handed
 * obfuscated as a_2): keeps the auth config it is made with and the app's context that the Fabric
 * stand-in gives it; g() is the session manager, f() logs out.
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

    public static SessionManager g() {
        return new SessionManager(context);
    }

    public static void f() {
        g().c();
    }
}
