/*
 * Stand-in for Play services' GoogleSignInApi (Auth.GoogleSignInApi): the sign-in intent opens
 * SignInHubActivity, which answers with the account of stubs/google/.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.context, SignInHubActivity.class);
    }

    /** The stand-in keeps no sign-in of its own, the app keeps the account. */
    public void signOut(GoogleApiClient client) {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null && data.hasExtra("email")) {
            account = new GoogleSignInAccount();
            account.email = data.getStringExtra("email");
            account.name = data.getStringExtra("name");
            account.photo = data.getStringExtra("photo");
        }
        return new GoogleSignInResult(account);
    }
}
