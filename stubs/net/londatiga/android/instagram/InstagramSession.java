/*
 * Stand-in for the Instagram library's InstagramSession: the signed-in user and
 * its access token, kept in the library's preferences, so every client sees the one session.
 * Also remembers the context whose <files dir>/stubs/instagram/ the stand-ins read.
 */
package net.londatiga.android.instagram;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InstagramSession {
    static Context context;
    private final SharedPreferences prefs;

    InstagramSession(Context context) {
        InstagramSession.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
    }

    void store(InstagramUser user) {
        prefs.edit().putString("id", user.id).putString("username", user.username).putString("name", user.fullName)
                .putString("profilpic", user.profilPicture).commit();
    }

    /** Signs out. */
    public void reset() {
        prefs.edit().clear().commit();
    }

    public InstagramUser getUser() {
        if (!isActive()) {
            return null;
        }
        InstagramUser user = new InstagramUser();
        user.id = prefs.getString("id", null);
        user.username = prefs.getString("username", null);
        user.fullName = prefs.getString("name", null);
        user.profilPicture = prefs.getString("profilpic", null);
        return user;
    }

    /** The token names the account. */
    public String getAccessToken() {
        return isActive() ? "instagram:" + prefs.getString("id", "") : null;
    }

    public boolean isActive() {
        return prefs.getString("id", null) != null;
    }

    /** The text of stubs/instagram/<name>, or null when it is not there. */
    static String read(String name) {
        File file = new File(context.getFilesDir(), "stubs/instagram/" + name);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
