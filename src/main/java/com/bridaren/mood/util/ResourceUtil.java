/*
 * Looks up resource ids by name at runtime in the app's own package, giving 0 when there is no
 * match or the lookup throws.
 */
package com.bridaren.mood.util;

import android.content.Context;

public class ResourceUtil {
    public static int getDrawableId(Context c, String name) {
        return getResourceId(c, name, "drawable");
    }

    public static int getResourceId(Context c, String name, String type) {
        int resourceId;

        try {
            resourceId =
                    c.getResources().getIdentifier(name, type, c.getPackageName());
        } catch (Exception e) {
            // A resource id of 0 is never valid, so callers can test for 0 to handle both a
            // missing name and a failed lookup.
            resourceId = 0;
            e.printStackTrace();
        }

        return resourceId;
    }
}
