package com.bridaren.mood.util;

import android.content.Context;

import net.londatiga.android.instagram.a_2;

/**
 * The Instagram client; its session lives in the library's preferences, so the login screens and
 * the sync service all see the one signed-in session.
 */
public class InstagramHelper {

    public static a_2 createInstagram(Context context) {
        return new a_2(context.getApplicationContext());
    }
}
