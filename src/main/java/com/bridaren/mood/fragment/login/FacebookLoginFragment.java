/*
 * Drives the Facebook sign-in screen. onViewsReady registers a login callback with the SDK, and
 * the button starts the SDK login flow. On success the callback stores the user id, starts the
 * social sync service and calls restoreSession. restoreSession uses that stored id to decide
 * whether to fetch the profile, and it also runs at view setup, so a returning user skips the
 * button. A fetched profile is wrapped into a LoginUser and handed to the hosting LoginActivity. A
 * failed fetch shows an error toast and closes the activity.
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.FbUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.task.FacebookTask;
import com.bridaren.mood.util.SyncPrefs;

import org.parceler.Parcels;

import java.util.Arrays;

@SuppressLint("LongLogTag")
public class FacebookLoginFragment extends LoginFragmentBase {
  private final String TAG = "FacebookLoginFragment";
  /**
   * Created in onViewsReady and fed by onActivityResult; it routes the login activity's result to
   * the callback registered with LoginManager.
   */
  private CallbackManager callbackManager;

  public FacebookLoginFragment() {

  }

  public static FacebookLoginFragment newInstance() {
    return new FacebookLoginFragment();
  }

  @Override
  protected void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView) {
    titleView.setText(R.string.facebook);
    subtitleView.setText(String.format(context.getResources().getString(R.string.login_connect),
        context.getResources().getString(R.string.facebook)));

    Drawable d = context.getResources().getDrawable(R.drawable.social_header_fb);
    // Tinted with the text colour (white) so the icon matches the header text.
    DrawableCompat.setTint(d, getTextColor());
    iconView.setImageDrawable(d);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding the registered callback's onSuccess, onError and onCancel would
    // never run.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onViewsReady(View view) {
    // The SDK is initialized before the CallbackManager and LoginManager are used just below.
    FacebookSdk.sdkInitialize(context);

    callbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      // Cancelling changes nothing, so the button keeps whatever state it had.
      @Override public void onCancel() {}

      @Override
      public void onSuccess(LoginResult loginResult) {
        String userId = loginResult.getAccessToken().getUserId();
        // Persisting the id is what makes the restoreSession call below take the profile-fetch
        // path instead of going idle.
        SyncPrefs.FacebookPrefs.setUserId(context, userId);
        Log.d(TAG, "Facebook sign in success");
        if (getActivity() != null) {
          // The service needs the activity as its Context, so nothing is started once the fragment
          // is detached.
          Intent intent = new Intent("ACTION_SYNC_FACEBOOK", null, getActivity(), SocialSyncService.class);
          getActivity().startService(intent);
        }
        restoreSession();
      }

      @Override public void onError(FacebookException e) {
        Log.d(TAG, "Facebook sign in failed");
        e.printStackTrace();
        // Code 4 is passed to ErrorNotifier, and the idle state lets the user press the button
        // again.
        ErrorNotifier.showToast(context, 4);
        e.printStackTrace();
        setButtonState(stateIdle);
      }
    });

    // Runs on every view setup, so an id saved by an earlier login goes straight to fetching the
    // profile.
    restoreSession();
  }

  @Override
  protected void onButtonClick() {
    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_posts"));
  }

  @Override
  protected int getTextColor() {
    return Color.WHITE;
  }

  @Nullable
  @Override
  protected Integer getTitleBarColor() {
    return Color.parseColor("#3F51B5");
  }

  private void restoreSession() {
    // TextUtils.isEmpty is true for both null and "", so either one means no stored login and
    // leads to the idle branch.
    if (!TextUtils.isEmpty(SyncPrefs.FacebookPrefs.getUserId(context))) {
      // Show the logging-in state while the profile is fetched
      setButtonState(stateLoggingIn);

      FacebookTask.fetchProfile(new FacebookTask.FacebookProfileCallback() {
        @Override
        public void onProfile(FbUser fbUser) {
          onFacebookUserLoaded(fbUser);
        }

        @Override
        public void onError() {
          // Unlike a null profile, a failed fetch ends the screen: the state is set to ready and
          // then closeOnError finishes the activity.
          setButtonState(stateReady);
          closeOnError();
        }
      });
    } else {
      setButtonState(stateIdle);
    }
  }

  private void onFacebookUserLoaded(FbUser user) {
    // A null profile returns the button to idle instead of closing the screen.
    if (user != null) {
      Log.d(TAG, "Logged in " + user.name);
      // The hand-off happens only under a LoginActivity; otherwise the button stays in the
      // logging-in state set by restoreSession.
      if (getActivity() != null
          && getActivity() instanceof LoginActivity) {
        ((LoginActivity) getActivity()).onLoggedIn(
            titleBar,
            this,
            new LoginUser(LoginUser.TYPE_FACEBOOK, Parcels.wrap(user)));
      }
    } else {
      setButtonState(stateIdle);
    }
  }

  /**
   * Code 3 is passed to ErrorNotifier; nothing happens once the fragment is detached.
   */
  private void closeOnError() {
    if (getActivity() != null) {
      ErrorNotifier.showToast(context, 3);
      getActivity().finish();
    }
  }
}
