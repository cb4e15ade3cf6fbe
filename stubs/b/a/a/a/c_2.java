/*
 * Stand-in for the Fabric kit loader (obfuscated b.a.a.a.c_2): accepts the kits and hands the
 * Twitter kit the app's context; crash reporting is not rebuilt here.
 */
package b.a.a.a;

import android.content.Context;

import com.twitter.sdk.android.Twitter;

public class c_2 {
    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Twitter) {
                ((Twitter) kit).start(context);
            }
        }
    }
}
