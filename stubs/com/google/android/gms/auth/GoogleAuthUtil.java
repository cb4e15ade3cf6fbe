/*
 * Stand-in for Play services' GoogleAuthUtil: hands out a token for the signed-in account of
 * <files dir>/stubs/google/account.json. The token is "google:<email>", which the local Drive
 * stand-in server (com.bridaren.mood.stubs.LocalServer) reads back.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public class GoogleAuthUtil {

    /** Fails for an account other than the one in stubs/google/. */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount known = GoogleSignInAccount.read(context);
        if (known == null || !known.getEmail().equals(account.name)) {
            throw new GoogleAuthException("Unknown account " + account.name);
        }
        return "google:" + account.name;
    }

    /** Tokens here are made from the account, so none is cached to forget. */
    public static void invalidateToken(Context context, String token) {
    }
}
