/*
 * Shows the signed-in account screen for the journey login. bindContent fills the name, email and
 * avatar from the GoogleUser unwrapped from the LoginUser arguments, and wires the backup and
 * logout buttons. Sync state is an integer status in SyncPrefs.JourneyPrefs, and updateSyncStatus
 * maps it to the status text and the spinning backup icon. A manual backup writes status 3 and
 * then starts SocialSyncService. A broadcast receiver, registered in onStart and removed in
 * onStop, re-reads the status on each progress action. Logout goes through a ConfirmDialogFragment
 * whose positive click, matched by request code, clears cookies and sync state and finishes the
 * activity.
 */
package com.bridaren.mood.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bridaren.mood.R;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.GoogleUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.SyncPrefs;

import java.util.Date;
import java.util.Locale;

import org.parceler.Parcels;

public class GoogleLoggedInFragment extends LoggedInFragment implements ConfirmDialogFragment.ConfirmDialogActionListener {
    private GoogleUser googleUser;
    private BroadcastReceiver syncReceiver;
    /**
     * Passed to the confirm dialog and matched in onPositiveClick; it is a constant variable,
     * which is what lets it serve as a switch case label.
     */
    private final int logoutRequestCode = 128;

    /**
     * Stores the user in the arguments bundle that LoggedInFragment.onCreateView unwraps before
     * calling bindContent.
     */
    public static GoogleLoggedInFragment newInstance(LoginUser user) {
        GoogleLoggedInFragment instance = new GoogleLoggedInFragment();
        LoggedInFragment.putLoginUser(instance, user);
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before the status is re-read, so a broadcast sent after that
        // read still reaches this fragment.
        registerSyncReceiver();
        // A sync that ended while stopped was not heard, so the status is read again.
        updateSyncStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the spinning icon; once the receiver is removed below, no status broadcasts arrive
        // until the next onStart.
        setSyncing(false);
        if(getActivity() != null) {
            getActivity().unregisterReceiver(syncReceiver);
        }
    }

    @Override
    protected void bindContent() {
        if (loginUser.getParcelable() != null) {
            // The parcel holds the GoogleUser that JourneyLoginFragment.finishLogin wrapped into
            // the LoginUser.
            googleUser = Parcels.unwrap(loginUser.getParcelable());
        }
        titleView.setText(googleUser.name);
        subtitleView.setText(googleUser.email);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start a manual sync
                SyncPrefs.JourneyPrefs.setLastSyncStatus(context, 3);
                // Writing status 3 and re-reading it shows the syncing text and starts the spin at
                // once, before the service sends any broadcast.
                updateSyncStatus();

                if(getActivity() != null) {
                    // Explicit intent to SocialSyncService with the action ACTION_SYNC_JOURNEY;
                    // progress comes back through the actions the receiver listens for.
                    Intent intent = new Intent("ACTION_SYNC_JOURNEY", null, getActivity(), SocialSyncService.class);
                    getActivity().startService(intent);
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing this fragment and logoutRequestCode makes the dialog report back through
                // onPositiveClick and onNegativeClick.
                ConfirmDialogFragment
                        .newInstanceForFragment(getResources().getString(R.string.logout),
                                getResources().getString(R.string.logout_msg),
                                R.string.logout, android.R.string.cancel, GoogleLoggedInFragment.this, null, logoutRequestCode)
                        .show(getFragmentManager(), "alert");
            }
        });

        if (!TextUtils.isEmpty(googleUser.photo)) {
            // getDimension returns pixels, and dividing by density gives dp, the unit
            // cornerRadiusDp takes; for example 96px at density 2.0 gives a 48dp radius.
            float avatarSize = getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density;
            Transformation transform = new RoundedTransformationBuilder()
                    .cornerRadiusDp(avatarSize)
                    .oval(false)
                    .build();
            // fit() scales the image to iconView's bounds, and the placeholder shows while it
            // loads.
            Picasso.with(context).load(googleUser.photo)
                    .placeholder(R.drawable.avatar_placeholder)
                    .fit()
                    .transform(transform)
                    .into(iconView);
        } else {
            // Without a photo URL the icon is hidden instead of showing the placeholder.
            iconView.setVisibility(View.GONE);
        }

        // set title bar color
        if (getHeaderColor() != null) {
            // The override below never returns null, so the title bar is tinted on every bind.
            titleBar.setBackgroundColor(getHeaderColor());
        }

        // Shows the stored status at bind time; onStart reads it again after the receiver is
        // registered.
        updateSyncStatus();
    }

    @Override
    protected int getTextColor() {
        return Color.WHITE;
    }

    @Nullable
    @Override
    protected Integer getHeaderColor() {
        return Color.parseColor("#35C4E5");
    }

    private void logout() {
        // remove all cookies
        CookieManager.getInstance().removeAllCookies(null);
        // removeAllCookies runs asynchronously with no callback here; flush writes the cookie
        // store to persistent storage.
        CookieManager.getInstance().flush();
        SyncPrefs.JourneyPrefs.clearSyncState(context);

        if(getActivity() != null) {
            getActivity().finish();
        }
    }

    private void updateSyncStatus() {
        // Status 0 means never synced, 3 means in progress, 1 means the last sync succeeded, and
        // any other value shows the fail text; for example, status 2 shows the last sync date with
        // the fail string.
        int status = SyncPrefs.JourneyPrefs.getLastSyncStatus(context);
        if (status == 0) {
            syncStatusView.setText(R.string.never);
            setSyncing(false);

        } else if (status == 3) {
            syncStatusView.setText(R.string.syncing);
            setSyncing(true);

        } else {
            Date syncAt;
            int resultRes;
            boolean success;
            syncAt = new Date(SyncPrefs.JourneyPrefs.getLastSyncDate(context));
            success = status == 1;
            resultRes = success ? R.string.success : R.string.fail;

            // last_sync_at takes three arguments: the date, the time in the user's chosen time
            // format, and the result text. Locale.US only affects how String.format renders the
            // placeholders, not the text DateUtils returns.
            syncStatusView.setText(String.format(Locale.US,
                            context.getResources().getString(R.string.last_sync_at),
                            DateUtils.formatDate(syncAt),
                            DateUtils.formatTimeStyled(syncAt, AppPrefs.getTimeFormat(context)),
                            context.getResources().getString(resultRes))
            );
            setSyncing(false);
        }
    }

    private void registerSyncReceiver() {
        // listen to the syncing status
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RETRIEVING_JOURNEY");
        intentFilter.addAction("RETRIEVED_JOURNEY_COMPLETED");
        // Both actions are handled the same way: the status is read from the preferences, not from
        // the intent.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "RETRIEVING_JOURNEY":
                    case "RETRIEVED_JOURNEY_COMPLETED":
                        updateSyncStatus();
                        break;
                }
            }
        };
        if (getActivity() != null) {
            // Registered on the activity, so it stays active until onStop unregisters it.
            getActivity().registerReceiver(syncReceiver, intentFilter);
        }
    }

    @Override
    public void onPositiveClick(int requestCode, Parcelable data) {
        // Only the logout request code triggers an action; other codes fall through to an empty
        // default.
        switch(requestCode) {
            case logoutRequestCode:
                logout();
                break;
            default:
        }
    }

    /**
     * Cancelling needs no action; the dialog dismisses itself.
     */
    @Override
    public void onNegativeClick(int requestCode, Parcelable data) {

    }
}
