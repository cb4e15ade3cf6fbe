package com.bridaren.mood.util;

import android.content.Context;

import net.londatiga.android.instagram.Instagram;

/**
 * The Instagram client; its session lives in the library's preferences, so the login screens and
 * the sync service all see the one signed-in session.
 */
public class InstagramHelper {

    public static Instagram createInstagram(Context context) {
        return new Instagram(context.getApplicationContext());
    }
}
