/*
 * Stand-in for the Fabric kit loader (obfuscated b.a.a.a.c_2): accepts the kits and starts
 * none of them; crash reporting is not rebuilt here.
 */
package b.a.a.a;

import android.content.Context;

public class c_2 {
    public static void a(Context context, Object... kits) {
    }
}
