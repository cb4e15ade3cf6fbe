/*
 * Stand-in for the Facebook sign-in screen: answers with the account of
 * <files dir>/stubs/facebook/account.json, or with an error when there is none.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            result.putExtra("user_id", new JSONObject(FacebookSdk.read("account.json")).getString("id"));
        } catch (Exception e) {
            result.putExtra("error", String.valueOf(e.getMessage()));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
