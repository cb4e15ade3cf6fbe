/*
 * Stand-in for the Facebook SDK's FacebookSdk: remembers the application context that the other
 * Facebook stand-ins read their files from (<files dir>/stubs/facebook/).
 */
package com.facebook;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FacebookSdk {
    static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The text of stubs/facebook/<name>, or null when it is not there. */
    static String read(String name) {
        File file = new File(applicationContext.getFilesDir(), "stubs/facebook/" + name);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
