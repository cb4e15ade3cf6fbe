/*
 * Keeps the lock PIN and the fingerprint opt-in in the default SharedPreferences, with one getter
 * and one committed setter per key.
 */
package com.bridaren.mood.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PinPrefs {

    /**
     * Returns an empty String when no PIN has been stored.
     */
    public static String getPin(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("pin", "");
    }

    /**
     * The PIN is stored exactly as given, as a plain String under the "pin" key.
     */
    public static void setPin(Context context, String pin) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("pin", pin)
                .commit();
    }

    public static void setWantsFingerprint(Context context, boolean wantsFingerprint) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putBoolean("wants-fingerprint", wantsFingerprint)
                .commit();
    }

    /**
     * Defaults to false, so fingerprint stays off until setWantsFingerprint(true) is called.
     */
    public static boolean getWantsFingerprint(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("wants-fingerprint", false);
    }
}
