/*
 * The account screen that Settings opens: it shows the login fragment that the ARG_SHOW_* extra
 * names, then the signed-in screen of the user that a login fragment reports.
 */
package com.bridaren.mood;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bridaren.mood.fragment.login.FacebookLoginFragment;
import com.bridaren.mood.fragment.login.FacebookSyncFragment;
import com.bridaren.mood.fragment.login.GoogleDriveFragment;
import com.bridaren.mood.fragment.login.GoogleLoggedInFragment;
import com.bridaren.mood.fragment.login.GoogleLoggedInListFragment;
import com.bridaren.mood.fragment.login.GoogleLoginFragment;
import com.bridaren.mood.fragment.login.InstagramLoginFragment;
import com.bridaren.mood.fragment.login.InstagramSyncFragment;
import com.bridaren.mood.fragment.login.JourneyLoginFragment;
import com.bridaren.mood.fragment.login.TwitterLoginFragment;
import com.bridaren.mood.fragment.login.TwitterProfileFragment;
import com.bridaren.mood.model.LoginUser;

public class LoginActivity extends AppCompatActivity {

    public static final String ARG_SHOW_GOOGLE = "ARG_SHOW_GOOGLE";
    public static final String ARG_SHOW_TWITTER = "ARG_SHOW_TWITTER";
    public static final String ARG_SHOW_FACEBOOK = "ARG_SHOW_FACEBOOK";
    public static final String ARG_SHOW_JOURNEY = "ARG_SHOW_JOURNEY";
    public static final String ARG_SHOW_INSTAGRAM = "ARG_SHOW_INSTAGRAM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = null;
        if (getIntent().getBooleanExtra(ARG_SHOW_GOOGLE, false)) {
            fragment = GoogleLoginFragment.newInstance();
        }
        if (getIntent().getBooleanExtra(ARG_SHOW_FACEBOOK, false)) {
            fragment = FacebookLoginFragment.newInstance();
        }
        if (getIntent().getBooleanExtra(ARG_SHOW_INSTAGRAM, false)) {
            fragment = InstagramLoginFragment.newInstance();
        }
        if (getIntent().getBooleanExtra(ARG_SHOW_TWITTER, false)) {
            fragment = TwitterLoginFragment.newInstance();
        }
        if (getIntent().getBooleanExtra(ARG_SHOW_JOURNEY, false)) {
            fragment = JourneyLoginFragment.newInstance();
        }
        if (fragment != null) {
            show(fragment);
        } else {
            finish();
        }
    }

    /**
     * A login fragment reports its signed-in user here (and a list screen its user when closed):
     * the signed-in screen of the user's type replaces it.
     */
    public void onLoggedIn(View titleBar, Fragment from, LoginUser user) {
        switch (user.getType()) {
            case LoginUser.TYPE_GOOGLE:
                show(GoogleDriveFragment.newInstance(user));
                break;
            case LoginUser.TYPE_FACEBOOK:
                show(FacebookSyncFragment.newInstance(user));
                break;
            case LoginUser.TYPE_INSTAGRAM:
                show(InstagramSyncFragment.newInstance(user));
                break;
            case LoginUser.TYPE_TWITTER:
                show(TwitterProfileFragment.newInstance(user));
                break;
            case LoginUser.TYPE_JOURNEY:
                show(GoogleLoggedInFragment.newInstance(user));
                break;
        }
    }

    public void onRestoreRequested(View titleBar, Fragment from, LoginUser user) {
        show(GoogleLoggedInListFragment.newInstance(user));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started by the activity itself (Play services dialogs, the
        // social SDKs) belong to the fragment shown.
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }
}
