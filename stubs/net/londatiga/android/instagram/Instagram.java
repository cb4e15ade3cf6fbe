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
        /** onCancel */
        void a();

        /** onSuccess */
        void a(InstagramUser user);

        /** onError */
        void a(String error);
    }

    public Instagram(Context context) {
        session = new InstagramSession(context);
    }

    /** getSession */
    public InstagramSession a() {
        return session;
    }

    /** authorize */
    public void a(InstagramAuthListener listener) {
        InstagramUser user = new InstagramUser();
        try {
            JSONObject account = new JSONObject(InstagramSession.read("account.json"));
            user.a = account.getString("id");
            user.b = account.optString("username");
            user.c = account.optString("full_name");
            user.d = account.optString("profile_picture");
        } catch (Exception e) {
            listener.a("no account in stubs/instagram/account.json");
            return;
        }
        session.store(user);
        listener.a(user);
    }
}
