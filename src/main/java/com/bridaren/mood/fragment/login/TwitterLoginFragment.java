/*
 * Twitter sign-in dialog. When the view is ready, checkSession looks for a stored Twitter user id.
 * If there is one, it fetches the profile and on success passes it to LoginActivity.onLoggedIn as
 * a TYPE_TWITTER LoginUser; otherwise the login button stays usable. Pressing it runs
 * TwitterAuthClient.authorize. On success the user id is stored, a Twitter sync starts in
 * SocialSyncService, and checkSession runs again to load the profile; the client stays in a field
 * so activity results reach it.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.TwitterUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.task.TwitterTask;
import com.bridaren.mood.util.SyncPrefs;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.parceler.Parcels;

@SuppressLint("LongLogTag")
public class TwitterLoginFragment extends LoginFragmentBase {

    private final String logTag = "TwitterLoginFragment";

    private TwitterAuthClient authClient;

    /**
     * Takes no arguments; its state comes from SyncPrefs and the Twitter session.
     */
    public static TwitterLoginFragment newInstance() {
        return new TwitterLoginFragment();
    }

    @Override
    protected void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView) {
        titleView.setText(R.string.twitter);
        // The connect string is a format filled with the Twitter name.
        subtitleView.setText(String.format(
                context.getResources().getString(R.string.login_connect),
                context.getResources().getString(R.string.twitter)));
        Drawable drawable = context.getResources().getDrawable(R.drawable.social_header_twitter);
        // The header icon is tinted with the same color as the text.
        DrawableCompat.setTint(drawable, getTextColor());
        iconView.setImageDrawable(drawable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // authClient exists only after a login click; before that, results go only to the base
        // class.
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onViewsReady(View view) {
        checkSession();
    }

    @Override
    protected void onButtonClick() {
        // A new client is made per click and replaces the field, so onActivityResult forwards to
        // the latest one.
        authClient = new TwitterAuthClient();
        authClient.authorize(getActivity(), new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The id is read from the session manager's active session and stored, so the
                // checkSession call below finds it.
                TwitterSession session = Twitter.getSessionManager().getActiveSession();
                long userId = session.getUserId();
                SyncPrefs.TwitterPrefs.setUserId(context, userId);

                Log.d(logTag, "Twitter sign in success");
                if (getActivity() != null) {
                    Intent intent = new Intent("ACTION_SYNC_TWITTER", null, getActivity(), SocialSyncService.class);
                    getActivity().startService(intent);
                }

                // Re-checking now finds the stored id and moves on to fetching the profile.
                checkSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d(logTag, "Twitter sign in failed");
                ErrorNotifier.showToast(context, 4);
                exception.printStackTrace();
                // Failure returns the button to idle so the user can try again.
                setButtonState(stateIdle);
            }
        });
    }

    @Override
    protected @ColorInt int getTextColor() {
        return Color.WHITE;
    }

    @Override
    protected @ColorInt @Nullable Integer getTitleBarColor() {
        // Fixed title bar color parsed from a hex string.
        return Color.parseColor("#03A9F4");
    }

    // A stored user id means a session exists; load the profile for it
    private void checkSession() {
        if (SyncPrefs.TwitterPrefs.getUserId(context) >= 0) {
            // Disables the button and shows the logging text while the profile loads.
            setButtonState(stateLoggingIn);
            TwitterTask.fetchCurrentUser(new TwitterTask.TwitterProfileCallback() {
                @Override
                public void onUser(TwitterUser twitterUser) {
                    onUserLoaded(twitterUser);
                }

                @Override
                public void onError() {
                    // The button is disabled before the activity is closed.
                    setButtonState(stateReady);
                    closeOnError();
                }
            });
        } else {
            setButtonState(stateIdle);
        }
    }

    private void onUserLoaded(TwitterUser twitterUser) {
        if (twitterUser != null) {
            Log.d(logTag, "Logged in " + twitterUser.id);
            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).onLoggedIn(titleBar, this, new LoginUser(LoginUser.TYPE_TWITTER, Parcels.wrap(twitterUser)));
            }
        } else {
            // A null profile re-enables the button for a fresh login.
            setButtonState(stateIdle);
        }
    }

    private void closeOnError() {
        if (getActivity() != null) {
            // The toast and finish happen only while the fragment is attached.
            ErrorNotifier.showToast(context, 3);
            getActivity().finish();
        }
    }
}
