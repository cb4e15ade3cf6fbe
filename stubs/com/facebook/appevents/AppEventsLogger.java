/*
 * Stand-in for Facebook's app-events logger activation: app events are not reported.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
