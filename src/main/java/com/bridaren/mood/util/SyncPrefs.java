/*
 * Stores per-service sync state for five services in the default SharedPreferences, each in its
 * own nested class with keys prefixed by the service name. Each class has a clearSyncState that
 * removes its keys, and getters that fall back to fixed defaults: 0 for last sync date and status,
 * and -1 or an empty String for ids. An unsynced or cleared service therefore reads the same as a
 * new install. Facebook and Instagram also build post URLs from ids passed in, and Twitter builds
 * a status URL from a screen name and a status id.
 */
package com.bridaren.mood.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class SyncPrefs {
    public static class FacebookPrefs {

        /**
         * Each key is removed in its own edit and commit, so the four removals are written one
         * after another rather than as one atomic change. Afterwards, every Facebook getter here
         * returns its default.
         */
        public static void clearSyncState(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .remove("facebook_user_id")
                    .commit();

            sharedPref.edit()
                    .remove("facebook_max_date_sec")
                    .commit();

            sharedPref.edit()
                    .remove("facebook_last_sync_date")
                    .commit();

            sharedPref.edit()
                    .remove("facebook_last_sync_status")
                    .commit();
        }

        @Nullable
        public static String getPostUrl(String userId, String postId) {
            String[] split = postId.split("_");
            if (split.length > 1) {
                return formatFacebookUrl(userId, split[1]);
            }
            return null;
        }

        private static String formatFacebookUrl(String userId, String postId) {
            // The user id and post id are inserted into the path as given, with no encoding.
            return String.format(
                    "https://www.facebook.com/%s/posts/%s",
                    userId,
                    postId
            );
        }

        public static String getUserId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("facebook_user_id", "");
        }

        public static void setUserId(Context context, String id) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // Overwrites any earlier id; clearSyncState is the only call here that removes it.
            sharedPref.edit()
                    .putString("facebook_user_id", id)
                    .commit();
        }

        /**
         * Returns -1 until setMaxDateSec stores a value, and again after clearSyncState removes
         * it.
         */
        public static long getMaxDateSec(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "facebook_max_date_sec", -1);
        }

        /**
         * The value is stored unchanged; nothing here compares it with the old maximum, so a
         * smaller value overwrites a larger one.
         */
        public static void setMaxDateSec(Context context, long maxDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("facebook_max_date_sec", maxDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared; the unit is whatever setLastSyncDate was given, since
         * no conversion happens here.
         */
        public static long getLastSyncDate(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "facebook_last_sync_date", 0);
        }

        public static void setLastSyncDate(Context context, long lastSyncDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("facebook_last_sync_date", lastSyncDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared; status values are stored and returned unchanged.
         */
        public static int getLastSyncStatus(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "facebook_last_sync_status", 0);
        }

        public static void setLastSyncStatus(Context context, int lastSyncStatus) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("facebook_last_sync_status", lastSyncStatus)
                    .commit();
        }
    }

    public static class TwitterPrefs {

        /**
         * Like the Facebook variant, this makes four separate commits; here the keys are the user
         * id, max id, last sync date and status.
         */
        public static void clearSyncState(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .remove("twitter_user_id")
                    .commit();

            sharedPref.edit()
                    .remove("twitter_max_id")
                    .commit();

            sharedPref.edit()
                    .remove("twitter_last_sync_date")
                    .commit();

            sharedPref.edit()
                    .remove("twitter_last_sync_status")
                    .commit();
        }


        /**
         * Pure formatting with no lookup: ("abc", "42") puts "abc" and then "42" into the status
         * path, and a null argument is printed as the text "null" by String.format.
         */
        public static String getStatusUrl(String screenName, String statusId) {
            return String.format("https://twitter.com/%s/status/%s",
                    screenName,
                    statusId
            );
        }

        /**
         * The user id is a long here, unlike the String ids of the other services, and -1 means
         * unset.
         */
        public static long getUserId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "twitter_user_id", -1
            );
        }

        public static void setUserId(Context context, long userId) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("twitter_user_id", userId)
                    .commit();
        }

        /**
         * Returns -1 until setMaxId stores a value, and again after clearSyncState.
         */
        public static long getMaxId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "twitter_max_id", -1);
        }

        /**
         * Stored as given, with no check against the previous max id.
         */
        public static void setMaxId(Context context, long maxId) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("twitter_max_id", maxId)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static long getLastSyncDate(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "twitter_last_sync_date", 0
            );
        }

        public static void setLastSyncDate(Context context, long lastSyncDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("twitter_last_sync_date", lastSyncDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static int getLastSyncStatus(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "twitter_last_sync_status", 0
            );
        }

        public static void setLastSyncStatus(Context context, int lastSyncStatus) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("twitter_last_sync_status", lastSyncStatus)
                    .commit();
        }
    }

    public static class GooglePrefs {

        /**
         * Only three keys are reset here, because this service keeps no max id or last-id key.
         */
        public static void clearSyncState(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .remove("google_user_id")
                    .commit();

            sharedPref.edit()
                    .remove("google_last_sync_date")
                    .commit();

            sharedPref.edit()
                    .remove("google_last_sync_status")
                    .commit();
        }

        /**
         * Returns an empty String when unset, the same default as the Facebook user id.
         */
        public static String getUserId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("google_user_id", "");
        }

        public static void setUserId(Context context, String id) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("google_user_id", id)
                    .commit();
        }


        /**
         * Returns 0 when unset or cleared.
         */
        public static long getLastSyncDate(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "google_last_sync_date", 0
            );
        }

        public static void setLastSyncDate(Context context, long lastSyncDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("google_last_sync_date", lastSyncDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static int getLastSyncStatus(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "google_last_sync_status", 0
            );
        }

        public static void setLastSyncStatus(Context context, int lastSyncStatus) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("google_last_sync_status", lastSyncStatus)
                    .commit();
        }
    }

    public static class InstagramPrefs {

        /**
         * Removes the last id, date and status in three separate commits; this service stores no
         * user id key.
         */
        public static void clearSyncState(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);

            sharedPref.edit()
                    .remove("instagram_last_id")
                    .commit();

            sharedPref.edit()
                    .remove("instagram_last_sync_date")
                    .commit();

            sharedPref.edit()
                    .remove("instagram_last_sync_status")
                    .commit();
        }

        @Nullable
        public static String getPostUrl(String id) {
            String[] split = id.split("_");
            if (split.length > 0) {
                String instagramId = split[0];
                // isDigitsOnly is true for an empty String, so the isEmpty test is what rejects a
                // leading underscore. A run of digits too long for a long still reaches
                // Long.valueOf, which throws NumberFormatException.
                if (!TextUtils.isEmpty(instagramId) && TextUtils.isDigitsOnly(instagramId)) {
                    return formatInstagramUrl(instagramId);
                }
            }
            return null;
        }

        // Converts the numeric media id into a base-64 shortcode for the post URL.
        @Nullable
        private static String formatInstagramUrl(String instagramId) {
            // The loop repeats mediaId > 0, so a 0 id gives an empty shortcode.
            long mediaId = Long.valueOf(instagramId).longValue();
            // There are 64 symbols, so each remainder from 0 to 63 maps to exactly one character.
            String ID_ALPHABET =
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            String shortcode = "";
            while (mediaId > 0) {
                int remainder = (int) (mediaId % 64);
                // Subtracting the remainder first keeps the division exact, and for positive
                // values it equals plain integer division. Trace for 65: remainder 1, mediaId
                // becomes 1, shortcode "B"; then remainder 1, mediaId becomes 0, shortcode "BB".
                mediaId = (mediaId - remainder) / 64;
                // Prepending places each newer, more significant digit in front, so the final
                // string reads most significant first.
                shortcode = String.valueOf(ID_ALPHABET.charAt(remainder)) + shortcode;
            }
            return String.format("https://www.instagram.com/p/%s", shortcode);
        }

        /**
         * Returns an empty String when no id has been stored, or after clearSyncState.
         */
        public static String getLastId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("instagram_last_id", "");
        }

        /**
         * Stored as given; nothing here checks that the new id comes after the old one.
         */
        public static void setLastId(Context context, String instagramLastId) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("instagram_last_id", instagramLastId)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static long getLastSyncDate(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "instagram_last_sync_date", 0
            );
        }

        public static void setLastSyncDate(Context context, long lastSyncDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("instagram_last_sync_date", lastSyncDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static int getLastSyncStatus(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "instagram_last_sync_status", 0
            );
        }

        public static void setLastSyncStatus(Context context, int lastSyncStatus) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("instagram_last_sync_status", lastSyncStatus)
                    .commit();
        }
    }

    public static class JourneyPrefs {

        /**
         * Removes all eight Journey keys in separate commits, including the email, both ids, the
         * API, access and page tokens, the date and the status. Afterwards, every getter in this
         * class returns an empty String or 0.
         */
        public static void clearSyncState(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);

            sharedPref.edit()
                    .remove("journey_email_id")
                    .commit();

            sharedPref.edit()
                    .remove("journey_access_token")
                    .commit();

            sharedPref.edit()
                    .remove("journey_id_1")
                    .commit();

            sharedPref.edit()
                    .remove("journey_id_2")
                    .commit();

            sharedPref.edit()
                    .remove("journey_api_token")
                    .commit();

            sharedPref.edit()
                    .remove("journey_last_sync_date")
                    .commit();

            sharedPref.edit()
                    .remove("journey_last_sync_status")
                    .commit();

            sharedPref.edit()
                    .remove("journey_page_token")
                    .commit();
        }


        /**
         * Returns an empty String when unset, the default shared by every String getter in this
         * class.
         */
        public static String getEmailId(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_email_id", "");
        }

        public static void setEmailId(Context context, String emailId) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_email_id", emailId)
                    .commit();
        }

        public static String getId1(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_id_1", "");
        }

        public static void setId1(Context context, String id1) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_id_1", id1)
                    .commit();
        }

        public static String getId2(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_id_2", "");
        }

        public static void setId2(Context context, String id2) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_id_2", id2)
                    .commit();
        }

        /**
         * The API token and the access token are separate keys with separate setters, so setting
         * one leaves the other unchanged.
         */
        public static String getApiToken(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_api_token", "");
        }

        public static void setApiToken(Context context, String apiToken) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_api_token", apiToken)
                    .commit();
        }

        /**
         * Returns an empty String when no page token has been stored, the same value seen after
         * clearSyncState.
         */
        public static String getPageToken(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_page_token", "");
        }

        /**
         * Stores the next-page token as passed; putting a null String makes SharedPreferences
         * remove the key, so getPageToken then returns an empty String.
         */
        public static void setPageToken(Context context, String nextPageToken) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_page_token", nextPageToken)
                    .commit();
        }

        public static String getAccessToken(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("journey_access_token", "");
        }

        public static void setAccessToken(Context context, String token) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putString("journey_access_token", token)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static long getLastSyncDate(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getLong(
                    "journey_last_sync_date", 0
            );
        }

        public static void setLastSyncDate(Context context, long lastSyncDate) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putLong("journey_last_sync_date", lastSyncDate)
                    .commit();
        }

        /**
         * Returns 0 when unset or cleared.
         */
        public static int getLastSyncStatus(Context context) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(
                    "journey_last_sync_status", 0
            );
        }

        /**
         * Overwrites the previous status, and commit persists it before returning.
         */
        public static void setLastSyncStatus(Context context, int lastSyncStatus) {
            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit()
                    .putInt("journey_last_sync_status", lastSyncStatus)
                    .commit();
        }
    }
}
