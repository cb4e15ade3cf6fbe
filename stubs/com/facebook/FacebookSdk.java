/*
 * Stand-in for the Facebook SDK's FacebookSdk: the same start as com.facebook.k.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        k.a(context);
    }
}
