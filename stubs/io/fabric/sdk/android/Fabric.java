/*
 * Stand-in for the Fabric kit loader: accepts the kits and hands the Twitter kit the app's
 * context; crash reporting is not rebuilt here.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.Twitter;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Twitter) {
                ((Twitter) kit).start(context);
            }
        }
    }
}
