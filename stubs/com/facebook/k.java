/*
 * Stand-in for the Facebook SDK's initialiser (obfuscated com.facebook.k): remembers the
 * application context that the other Facebook stand-ins read their files from.
 */
package com.facebook;

import android.content.Context;

public class k {
    static Context applicationContext;

    public static void a(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
