/*
 * Stand-in for the Instagram library's Instagram client (obfuscated a_2): sign-in gives the
 * account of <files dir>/stubs/instagram/account.json
 * ({"id", "username", "full_name", "profile_picture"}) and keeps it as the session.
 */
package net.londatiga.android.instagram;

import android.content.Context;

import org.json.JSONObject;

public class a_2 {
    private final d_2 session;

    /** The sign-in listener (InstagramAuthListener). */
    public interface b_2 {
        /** onCancel */
        void a();

        /** onSuccess */
        void a(InstagramUser user);

        /** onError */
        void a(String error);
    }

    public a_2(Context context) {
        session = new d_2(context);
    }

    /** getSession */
    public d_2 a() {
        return session;
    }

    /** authorize */
    public void a(b_2 listener) {
        InstagramUser user = new InstagramUser();
        try {
            JSONObject account = new JSONObject(d_2.read("account.json"));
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
