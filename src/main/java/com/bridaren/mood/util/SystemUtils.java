/*
 * Small queries about the device and the app: screen size, layout direction, API-level checks, the
 * large-heap manifest flag, and a helper that opens a URL in a Chrome Custom Tab only while the
 * given activity still exists.
 */
package com.bridaren.mood.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class SystemUtils {

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isAtLeastNougat() {
        // Nougat is API 24 and N_MR1 is API 25, so on a device at 25 both checks return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastNougatMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * The fingerprint API exists from Marshmallow on; whether a sensor is there is asked later.
     */
    public static boolean isFingerprintSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasLargeHeap(Context context) {
        // FLAG_LARGE_HEAP is a single bit of the flags mask, set when the manifest asks for a
        // large heap; the mask tests only that bit.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /**
     * Does nothing once the activity is gone.
     */
    public static void openCustomTab(WeakReference<Activity> activityRef, String url) {
        // get() returns null once the activity has been collected, and then no tab is opened.
        Activity activity = activityRef.get();
        if (activity != null) {
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        }
    }
}
