/*
 * Handles Google sign-in and Drive access on the login screen. onViewsReady builds a
 * GoogleApiClient that asks for the email and the Drive app-data scope, and a Drive credential
 * with exponential back-off. onStart connects the client and onStop disconnects it, and the
 * connected flag follows that state. The button opens the sign-in activity, and its result stores
 * the account email in SyncPrefs. loadSavedAccount then queries Drive's About resource on a
 * background thread. A Drive user found that way becomes a GoogleUser handed to LoginActivity, and
 * a failed query shows a toast and closes the activity. onConnected also calls loadSavedAccount,
 * so a stored account logs in without a tap.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.custom.auth.CredentialBuilder;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.GoogleUser;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.SyncPrefs;

import org.parceler.Parcels;

import java.io.IOException;
import java.util.List;

@SuppressLint("LongLogTag")
public class GoogleLoginFragment extends LoginFragmentBase
  implements
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener {
  private final String TAG = "GoogleLoginFragment";
  /**
   * Built once in onViewsReady; each load only sets the account name on it.
   */
  private CredentialBuilder driveCredential;
  private GoogleApiClient apiClient;
  /**
   * True only from onConnected until a suspension, failure or onStop; while it is false,
   * connectGoogleSignIn takes the error path instead of signing in.
   */
  private boolean connected = false;
  /**
   * Rebuilt on the background thread for each load from the credential's current account.
   */
  private com.google.api.services.drive.Drive driveService;

  /**
   * These codes tell the results apart in onActivityResult. REQUEST_DRIVE_AUTH is also the request
   * code of the Play services error dialog.
   */
  protected final int REQUEST_DRIVE_AUTH = 2304;
  protected final int REQUEST_SIGN_IN = 244;

  public GoogleLoginFragment() {

  }

  public static GoogleLoginFragment newInstance() {
    return new GoogleLoginFragment();
  }

  @Override
  protected void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView) {
    titleView.setText(R.string.google_drive);
    subtitleView.setText(String.format(context.getResources().getString(R.string.login_connect),
        context.getResources().getString(R.string.google_drive)));

    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.google_drive));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A null result intent is replaced with an empty one, so getSignInResultFromIntent never gets
    // null; a null or unsuccessful result then ends in the error toast.
    if (data == null) data = new Intent();
    switch (requestCode) {
      case REQUEST_DRIVE_AUTH:
        if (resultCode == Activity.RESULT_OK) {
          Log.d(TAG, "Drive Authorized!");
          // On an OK result the load is retried only if an account was already stored; otherwise
          // nothing more happens.
          if (!TextUtils.isEmpty(SyncPrefs.GooglePrefs.getUserId(context)))
            loadSavedAccount();
        } else if (resultCode == Activity.RESULT_CANCELED) {
          Log.d(TAG, "Drive did not get authorized!");
        }
        break;

      case REQUEST_SIGN_IN:
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result != null && result.isSuccess()) {
          Log.d(TAG, "GAPI Sign in Authorized!");

          GoogleSignInAccount acct = result.getSignInAccount();
          if (acct != null) {
            // The email serves as the stored user id and later as the credential's account name in
            // loadSavedAccount.
            String userId = acct.getEmail();
            if (!TextUtils.isEmpty(userId)) {
              // An empty email is skipped silently, with no toast and no state change.
              SyncPrefs.GooglePrefs.setUserId(context, userId);
              loadSavedAccount();
            }
          } else {
            ErrorNotifier.showToast(context, 4);
          }
        } else {
          ErrorNotifier.showToast(context, 4);
        }
        break;
    }
  }

  @Override
  protected void onViewsReady(View view) {
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
        .build();

    apiClient = new GoogleApiClient.Builder(context, this, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();

    List<String> scopes = DriveHelper.getDriveScopes();
    driveCredential = CredentialBuilder
        .forScopes(context, scopes)
        .setBackOff(new com.google.api.client.util.ExponentialBackOff());
  }

  @Override
  public void onStart() {
    // Connecting before super.onStart pairs with disconnect in onStop; onConnected then runs
    // loadSavedAccount.
    apiClient.connect(2);
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    apiClient.disconnect();
    // Cleared here as well, so a tap before the next onConnected takes the Play-services error
    // path.
    connected = false;
  }

  @Override
  public void onConnected(Bundle bundle) {
    connected = true;
    // Each successful connection retries the stored account, which signs a returning user in
    // automatically.
    loadSavedAccount();
  }

  @Override
  public void onConnectionSuspended(int i) {
    connected = false;
    // Other suspension causes are not logged.
    if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
      Log.i(TAG, "Connection lost.  Cause: Network Lost.");
    } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
      Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    connected = false;
    // A null result is logged with an empty cause instead of failing.
    Log.i(TAG, "Google Play services connection failed. Cause: " +
        ((connectionResult != null)
            ? connectionResult.toString()
            : ""));
  }

  @Override
  protected void onButtonClick() {
    connectGoogleSignIn();
  }

  @Override
  protected int getTextColor() {
    return Color.WHITE;
  }

  private void loadSavedAccount() {
    final String savedAccount = SyncPrefs.GooglePrefs.getUserId(context);
    // An empty stored id means no account to load, so the button goes idle.
    if (!TextUtils.isEmpty(savedAccount)) {
      // Show the logging-in state while the Drive account is queried
      setButtonState(stateLoggingIn);

      // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting on AsyncTask's
      // default serial queue.
      new AsyncTask<Void, Void, com.google.api.services.drive.model.About>() {
        @Override
        protected com.google.api.services.drive.model.About doInBackground(Void... params) {
          com.google.api.services.drive.model.About aboutAccount = null;
          try {
            // The account name must be set before the service is built, because the service is
            // created from this credential.
            driveCredential.setAccountName(savedAccount);
            driveService
                = DriveHelper.buildDriveService(driveCredential);
            aboutAccount = DriveHelper.getAccountInfo(driveService);
          } catch (final IOException e) {
            e.printStackTrace();
          }

          return aboutAccount;
        }

        @Override
        protected void onPostExecute(com.google.api.services.drive.model.About aboutAccount) {
          super.onPostExecute(aboutAccount);
          // Both the About result and its user must be present; anything less sets the state to
          // ready and closes the screen.
          if (aboutAccount != null && aboutAccount.getUser() != null) {
            onGoogleUserLoaded(aboutAccount.getUser());
          } else {
            Log.d(TAG, savedAccount + " retrieved user failed!");
            setButtonState(stateReady);
            closeOnError();
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      setButtonState(stateIdle);
    }
  }

  private void onGoogleUserLoaded(com.google.api.services.drive.model.User user) {
    if (user != null) {
      Log.d(TAG, "Logged in " + user.getEmailAddress());
      if (getActivity() != null
          && getActivity() instanceof LoginActivity) {
        // The Drive user is converted to a GoogleUser and wrapped with Parcels, which
        // GoogleDriveFragment later unwraps.
        GoogleUser googleUser = new GoogleUser(user);
        ((LoginActivity) getActivity()).onLoggedIn(titleBar, this, new LoginUser(
                LoginUser.TYPE_GOOGLE,
                Parcels.wrap(googleUser)
            )
        );
      }
    } else {
      setButtonState(stateIdle);
    }
  }

  private void closeOnError() {
    // Once detached nothing happens; otherwise code 3 goes to ErrorNotifier and the activity
    // finishes.
    if (getActivity() != null) {
      ErrorNotifier.showToast(context, 3);
      getActivity().finish();
    }
  }

  private void connectGoogleSignIn() {
    int playStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    // Example: if the client is not yet connected but Play reports SUCCESS,
    // handlePlayServicesError(SUCCESS) only logs, because its status check skips all the rest.
    if (!connected ||
        playStatus == ConnectionResult.SERVICE_DISABLED ||
        playStatus == ConnectionResult.SERVICE_MISSING ||
        playStatus == ConnectionResult.SERVICE_INVALID) {
      handlePlayServicesError(playStatus);
    } else {
      try {
        // Signing out first clears the previously chosen account, so the sign-in activity asks for
        // one again.
        Auth.GoogleSignInApi.signOut(apiClient);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, REQUEST_SIGN_IN);
      } catch (ActivityNotFoundException ex) {
        ex.printStackTrace();
        handlePlayServicesError(playStatus);
      }
    }
  }

  private void handlePlayServicesError(int status) {
    Log.d(TAG, "No Google Play!");
    if (status != ConnectionResult.SUCCESS) {
      GoogleApiAvailability api = GoogleApiAvailability.getInstance();
      Log.e(TAG, "Google Play Services not available: " + api.getErrorString(status));
      ErrorNotifier.showToast(context, 4);
      // Only errors that the user can resolve get a dialog, and it needs an attached activity; a
      // null dialog is skipped.
      if (api.isUserResolvableError(status)) {
        if (getActivity() != null) {
          Dialog dialog = api.getErrorDialog(getActivity(), status, REQUEST_DRIVE_AUTH);
          if (dialog != null) {
            dialog.show();
          }
        }
      }
    }
  }
}
