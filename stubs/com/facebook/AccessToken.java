/*
 * Stand-in for the Facebook SDK's AccessToken: names the signed-in account of
 * stubs/facebook/account.json; the current token is kept in the SDK's preferences.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessToken {
    private final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        String userId = prefs().getString("user_id", null);
        return userId == null ? null : new AccessToken(userId);
    }

    public static void setCurrentAccessToken(AccessToken token) {
        prefs().edit().putString("user_id", token == null ? null : token.userId).commit();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.applicationContext.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }
}
