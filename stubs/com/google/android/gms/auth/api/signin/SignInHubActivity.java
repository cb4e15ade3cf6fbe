/*
 * Stand-in for Play services' sign-in screen: picks the account of
 * <files dir>/stubs/google/account.json and returns it; with no account there it is cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignInAccount.read(this);
        if (account != null) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("email", account.email)
                    .putExtra("name", account.name)
                    .putExtra("photo", account.photo));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
