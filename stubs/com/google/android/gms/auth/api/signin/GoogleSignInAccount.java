/*
 * Stand-in for Play services' GoogleSignInAccount: the account of
 * <files dir>/stubs/google/account.json, a JSON object {"email": ..., "name": ..., "photo": ...}.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class GoogleSignInAccount {
    String email;
    String name;
    String photo;

    /** The email, which the app keeps as the account name. */
    public String getEmail() {
        return email;
    }

    /** The account in stubs/google/, or null when there is none. */
    public static GoogleSignInAccount read(Context context) {
        File file = new File(context.getFilesDir(), "stubs/google/account.json");
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, GoogleSignInAccount.class);
        } catch (IOException e) {
            return null;
        }
    }
}
