/*
 * Login screen for the journey account. restoreSession reads the id, email and API token saved in
 * SyncPrefs.JourneyPrefs. With a saved email, it configures the TokenAuthInitializer and fetches
 * the account's About info on a background thread. When a user comes back, it hands a LoginUser
 * wrapping a GoogleUser to LoginActivity.onLoggedIn. The button opens JourneyLoginDialogFragment,
 * and a successful result from it is saved to the preferences and run through the same
 * restoreSession path; failures and aborts only show a toast.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.bridaren.mood.custom.auth.TokenAuthInitializer;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.GoogleUser;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.SyncPrefs;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.User;

import java.io.IOException;

import org.parceler.Parcels;

@SuppressLint("LongLogTag")
public class JourneyLoginFragment extends LoginFragmentBase implements JourneyLoginDialogFragment.LoginDialogListener {
    private static final String tag = "JourneyLoginFragment";
    /**
     * Created in onViewsReady and given the saved credentials in restoreSession.
     */
    private TokenAuthInitializer client;
    private Drive driveService;

    public static JourneyLoginFragment newInstance() {
        return new JourneyLoginFragment();
    }

    @Override
    protected void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView) {
        titleView.setText(R.string.journey);
        subtitleView.setText(String.format(context.getResources().getString(R.string.login_connect),
                context.getResources().getString(R.string.journey)));
        Drawable icon = context.getResources().getDrawable(R.drawable.social_header_journey);
        // The icon is tinted with the same color as the header text.
        DrawableCompat.setTint(icon, getTextColor());
        iconView.setImageDrawable(icon);
    }

    @Override
    protected void onViewsReady(View view) {
        // restoreSession calls client.withCredentials, so the client has to be built first.
        client = TokenAuthInitializer.create(context).setBackOff(new ExponentialBackOff());
        restoreSession();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onButtonClick() {
        // This fragment becomes the dialog's target, so its results arrive in onLoginSucceeded,
        // onLoginFailed or onLoginAborted.
        JourneyLoginDialogFragment.newInstance(this).show(getFragmentManager(), "journey-login");
    }

    @Override
    protected int getTextColor() {
        return Color.WHITE;
    }

    @Nullable
    @Override
    protected Integer getTitleBarColor() {
        return Color.parseColor("#35C4E5");
    }

    private void restoreSession() {
        // restore session
        final String emailId = SyncPrefs.JourneyPrefs.getEmailId(context);
        String id1 = SyncPrefs.JourneyPrefs.getId1(context);
        String id2 = SyncPrefs.JourneyPrefs.getId2(context);
        String apiToken = SyncPrefs.JourneyPrefs.getApiToken(context);

        // Only the email decides whether a session exists; the ids and token are passed on as
        // stored.
        if (!TextUtils.isEmpty(emailId)) {
            client.withCredentials(emailId, id1, id2, apiToken);
            // The button shows the logging-in state while the profile loads in the background.
            setButtonState(stateLoggingIn);

            // get the logged in user
            AsyncTask<Void, Void, About> loadUserProfile = new AsyncTask<Void, Void, About>() {

                @Override
                protected About doInBackground(Void... nothing) {
                    About result = null;
                    try {
                        // Runs off the main thread. The driveService field is written here and is
                        // not read on the UI thread in between.
                        driveService = DriveHelper.buildDriveService(client);
                        // Any IOException from building the service or the request leaves result
                        // null, which onPostExecute treats as failure.
                        result = DriveHelper.getAccountInfo(driveService);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(About result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the main thread, so it can update the button and call
                    // into the activity.
                    if (result != null && result.getUser() != null) {
                        finishLogin(result.getUser());
                    } else {
                        Log.d(tag, emailId + " retrieved user failed!");
                        setButtonState(stateReady);
                        // A stored session that can't load a user shows a toast and closes the
                        // activity.
                        finishWithError();
                    }
                }
            };
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
            // AsyncTasks on the serial executor.
            loadUserProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a saved email the button stays idle, waiting for a manual login.
            setButtonState(stateIdle);
        }
    }

    @Override
    public void onLoginSucceeded(String id1, String id2, String email, String apiToken) {
        // Credentials are saved first because restoreSession reads them back from the preferences.
        SyncPrefs.JourneyPrefs.setId1(context, id1);
        SyncPrefs.JourneyPrefs.setId2(context, id2);
        SyncPrefs.JourneyPrefs.setEmailId(context, email);
        SyncPrefs.JourneyPrefs.setApiToken(context, apiToken);

        // update UI
        if (getActivity() != null) {
            // Posted to the UI thread because restoreSession changes the button state and starts
            // an AsyncTask.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // restore session
                    restoreSession();
                }
            });
        }
    }

    @Override
    public void onLoginFailed() {
        ErrorNotifier.showToast(context, 4);
    }

    @Override
    public void onLoginAborted() {
        ErrorNotifier.showToast(context, 3);
    }

    /**
     * The only caller passes a non-null user; the null branch just resets the button to idle.
     */
    private void finishLogin(User selfUser) {
        if (selfUser != null) {
            Log.d(tag, "Logged in " + selfUser.getEmailAddress());
            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).onLoggedIn(titleBar, this, new LoginUser(LoginUser.TYPE_JOURNEY, Parcels.wrap(new GoogleUser(selfUser))));
            }
        } else {
            setButtonState(stateIdle);
        }
    }

    /**
     * The toast is shown and the activity finished only while the fragment is attached.
     */
    private void finishWithError() {
        if(getActivity() != null) {
            ErrorNotifier.showToast(context, 3);
            getActivity().finish();
        }
    }
}
