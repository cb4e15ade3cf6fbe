/*
 * Stand-in for the Twitter Kit's session manager: the active session is the signed-in user's id,
 * kept in the app's preferences.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE);
    }

    public TwitterSession getActiveSession() {
        return prefs.contains("user_id") ? new TwitterSession(prefs.getLong("user_id", -1)) : null;
    }

    public void clearActiveSession() {
        prefs.edit().remove("user_id").commit();
    }

    public void setActiveSession(TwitterSession session) {
        prefs.edit().putLong("user_id", session.getUserId()).commit();
    }
}
