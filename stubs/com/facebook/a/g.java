/*
 * Stand-in for Facebook's app-events logger activation (obfuscated com.facebook.a.g): app
 * events are not reported.
 */
package com.facebook.a;

import android.app.Application;

public class g {
    public static void a(Application application) {
    }
}
