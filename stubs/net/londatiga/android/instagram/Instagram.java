/*
 * Stand-in for the Instagram library's Instagram client: sign-in gives the
 * account of <files dir>/stubs/instagram/account.json
 * ({"id", "username", "full_name", "profile_picture"}) and keeps it as the session.
 */
package net.londatiga.android.instagram;

import android.content.Context;

import org.json.JSONObject;

public class Instagram {
    private final InstagramSession session;

    /** The sign-in listener. */
    public interface InstagramAuthListener {
        void onCancel();

        void onSuccess(InstagramUser user);

        void onError(String error);
    }

    public Instagram(Context context) {
        session = new InstagramSession(context);
    }

    public InstagramSession getSession() {
        return session;
    }

    public void authorize(InstagramAuthListener listener) {
        InstagramUser user = new InstagramUser();
        try {
            JSONObject account = new JSONObject(InstagramSession.read("account.json"));
            user.id = account.getString("id");
            user.username = account.optString("username");
            user.fullName = account.optString("full_name");
            user.profilPicture = account.optString("profile_picture");
        } catch (Exception e) {
            listener.onError("no account in stubs/instagram/account.json");
            return;
        }
        session.store(user);
        listener.onSuccess(user);
    }
}
