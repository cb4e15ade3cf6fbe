/*
 * Runs Instagram sign-in on the login screen. onViewsReady builds the client through
 * InstagramHelper and, if its stored session is active, goes straight to loadSelfUser. The button
 * runs the client's authorize flow, and on success it starts the Instagram sync service and then
 * calls loadSelfUser. loadSelfUser sends a GET to /users/self with the session's access token. A
 * non-empty response hands the session's user to LoginActivity; an error or empty response shows a
 * toast and finishes the activity.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.util.InstagramHelper;

import java.util.ArrayList;

import net.londatiga.android.instagram.InstagramUser;
import net.londatiga.android.instagram.Instagram;
import net.londatiga.android.instagram.InstagramRequest;
import net.londatiga.android.instagram.InstagramSession;

import org.apache.http.NameValuePair;

@SuppressLint("LongLogTag")
public class InstagramLoginFragment extends LoginFragmentBase {
    private final String tag = "InstagramLoginFragment";
    /**
     * Set in onViewsReady, and both onButtonClick and loadSelfUser read its session through it.
     */
    private Instagram client;

    public static InstagramLoginFragment newInstance() {
        return new InstagramLoginFragment();
    }

    @Override
    protected void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView) {
        titleView.setText(R.string.instagram);
        subtitleView.setText(String.format(context.getResources().getString(R.string.login_connect),
                context.getResources().getString(R.string.instagram)));
        Drawable icon = context.getResources().getDrawable(R.drawable.social_header_instagram);
        DrawableCompat.setTint(icon, getTextColor());
        iconView.setImageDrawable(icon);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the base handling runs; no Instagram result is read here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onViewsReady(View view) {
        client = InstagramHelper.createInstagram(context);
        InstagramSession session = client.getSession();
        // An inactive session makes no call, so the button keeps the state it had on arrival.
        if (session.isActive()) {
            loadSelfUser(session.getUser());
        }
    }

    @Override
    protected void onButtonClick() {
        // auth with Instagram
        client.authorize(new Instagram.InstagramAuthListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(InstagramUser user) {
                Log.d(tag, "Instagram sign in success");
                if (getActivity() != null) {
                    Intent intent = new Intent("ACTION_SYNC_INSTAGRAM", null, getActivity(), SocialSyncService.class);
                    getActivity().startService(intent);
                }
                // The sync service is started before the user is checked, so it runs even if the
                // /users/self check then fails.
                loadSelfUser(user);
            }

            @Override
            public void onError(String error) {
                Log.d(tag, "Instagram sign in failed: " + error);
                // show error
                ErrorNotifier.showToast(context, 4);
                // Unlike a failed check, an auth error keeps the screen open and returns the
                // button to idle.
                setButtonState(stateIdle);
            }
        });
    }

    @Override
    protected int getTextColor() {
        return Color.BLACK;
    }

    @Nullable
    @Override
    protected Integer getTitleBarColor() {
        return Color.parseColor("#ededed");
    }

    private void loadSelfUser(final InstagramUser selfUser) {
        // The logging-in state is set before the session check; the else branch puts the button
        // back to idle.
        setButtonState(stateLoggingIn);

        if (client.getSession() != null && client.getSession().isActive()) {
            ArrayList<NameValuePair> params = new ArrayList<>(1);
            // Read from the session before the request, so the callback reports the user of that
            // session rather than the method argument.
            final InstagramUser self = client.getSession().getUser();
            InstagramRequest api = new InstagramRequest(client.getSession().getAccessToken());
            api.createRequest("GET", "/users/self", params, new InstagramRequest.InstagramRequestListener() {
                @Override
                public void onSuccess(String response) {
                    // An empty body or a missing session user counts as a failure, just like an
                    // error response.
                    if (TextUtils.isEmpty(response) || self == null) {
                        setButtonState(stateReady);
                        onLoginFailed();

                    } else {
                        finishLogin(self);
                    }
                }

                @Override
                public void onError(String errorResponse) {
                    setButtonState(stateReady);
                    onLoginFailed();
                }
            });

        } else {
            setButtonState(stateIdle);
        }
    }

    private void finishLogin(InstagramUser selfUser) {
        if (selfUser != null) {
            Log.d(tag, "Logged in " + selfUser.fullName);
            // The InstagramUser itself is stored in the LoginUser without Parcels.wrap, and
            // InstagramSyncFragment reads it back with a cast.
            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).onLoggedIn(titleBar, this, new LoginUser(LoginUser.TYPE_INSTAGRAM, selfUser));
            }
        } else {
            // A null user returns the button to idle instead of closing the screen.
            setButtonState(stateIdle);
        }
    }

    private void onLoginFailed() {
        // Once detached nothing happens; otherwise code 3 goes to ErrorNotifier and the activity
        // finishes.
        if (getActivity() != null) {
            ErrorNotifier.showToast(context, 3);
            getActivity().finish();
        }
    }
}
