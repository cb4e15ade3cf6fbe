/*
 * Reads and writes app settings in the default SharedPreferences of the given Context, with one
 * static accessor per key and no state held in the class. Setters write through commit, which
 * persists synchronously before returning, so a getter called right after sees the new value.
 * Nested classes group related settings. Three of them store a one-way flag as a fixed int that is
 * compared for equality, so any other stored value, including the missing-key default, reads as
 * unset.
 */
package com.bridaren.mood.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * Returns the stored choice as a String, "0" when unset, so callers compare or parse it as
     * text rather than reading an int.
     */
    public static String getTimeFormat(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(
                "time_format", "0");
    }

    /**
     * Same shape as getTimeFormat: a String value with "0" as the fallback.
     */
    public static String getStartDay(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(
                "start_day", "0");
    }

    public static void setLangCode(Context context, String langCode) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit()
                .putString("lang_code", langCode)
                .commit();
    }

    /**
     * Falls back to "en" only when lang_code has never been written; any stored value is returned
     * as is.
     */
    public static String getDefaultLangCode(Context context) {
        return getLangCode(context, "en");
    }

    public static String getLangCode(Context context, String defaultValue) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(
                "lang_code", defaultValue);
    }

    /**
     * False until the "reminder_2" key is written; nothing in this class sets it.
     */
    public static boolean isReminderEnabled(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(
                "reminder_2", false);
    }

    // The flags below are stored as fixed marker ints rather than booleans.
    public static class BackupReminderPrefs {
        /**
         * An unset key reads as -1, which never matches, so this stays false until
         * hideBackupReminder runs; no call here clears the flag again.
         */
        public static boolean isBackupReminderHidden(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt("hide_backup_reminder", -1) ==
                    322;
        }

        public static void hideBackupReminder(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("hide_backup_reminder", 322)
                    .commit();
        }
    }

    public static class FirstRunPrefs {
        /**
         * Inverted test: a missing key gives -1, so a fresh install reports true until
         * markFirstRunDone stores the marker.
         */
        public static boolean isFirstRun(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "first_run", -1) != 242;
        }

        public static void markFirstRunDone(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("first_run", 242)
                    .commit();
        }
    }

    public static class RateState {
        /**
         * The default here is 0 rather than -1, but either way only the exact marker written by
         * markRateCalled returns true.
         */
        public static boolean isRateCalled(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "rate_called", 0) ==
                    282;
        }

        public static void markRateCalled(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("rate_called", 282)
                    .commit();
        }
    }

    public static class PredictPrefs {
        public static boolean isPredict(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(
                    "predict",
                    false);
        }

        public static void setPredict(Context context, boolean enabled) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putBoolean("predict", enabled)
                    .commit();
        }

        /**
         * Stores under "predict_lang", a key separate from "lang_code", so setLangCode does not
         * change it and this does not change the app language.
         */
        public static void setPredictLang(Context context, String langCode) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("predict_lang", langCode)
                    .commit();
        }
    }
}
