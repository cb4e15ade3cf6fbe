/*
 * Shows the signed-in Twitter account and its sync status. bindContent unwraps the TwitterUser
 * carried by loginUser, fills name, screen name and avatar, and wires the backup and logout
 * buttons. Backup marks the stored status as running and starts SocialSyncService. Logout first
 * asks through a ConfirmDialogFragment, and confirming clears cookies, the Twitter session and
 * stored sync state before finishing. Between onStart and onStop, a broadcast receiver refreshes
 * the status text whenever the sync service reports progress or completion.
 */
package com.bridaren.mood.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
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
import com.bridaren.mood.model.social.TwitterUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.SyncPrefs;
import com.twitter.sdk.android.Twitter;

import org.parceler.Parcels;

import java.util.Date;
import java.util.Locale;

public class TwitterProfileFragment extends LoggedInFragment implements ConfirmDialogFragment.ConfirmDialogActionListener {

    /**
     * Unwrapped from loginUser in bindContent, where the header views read from it.
     */
    private TwitterUser twitterUser;

    /**
     * Request code passed to the confirm dialog and matched again in onPositiveClick; final with a
     * constant value so it can serve as a case label.
     */
    private final int requestLogout = 128;

    /**
     * The account travels in the fragment arguments, which Android keeps when the fragment is
     * recreated.
     */
    public static TwitterProfileFragment newInstance(LoginUser loginUser) {
        TwitterProfileFragment fragment = new TwitterProfileFragment();
        LoggedInFragment.putLoginUser(fragment, loginUser);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop, so broadcasts are handled only
        // while started.
        registerSyncReceiver();
        // A sync that ended while stopped was not heard, so the status is read again.
        updateSyncStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Syncing is switched off on stop; onStart restores it from the stored status.
        setSyncing(false);
        if (getActivity() != null) {
            // Removes the receiver created by the most recent registerSyncReceiver call.
            getActivity().unregisterReceiver(syncReceiver);
        }
    }

    @Override
    protected void bindContent() {

        if (loginUser.getParcelable() != null) {
            // The profile travels inside loginUser as a Parceler wrapper.
            twitterUser = Parcels.unwrap(loginUser.getParcelable());
        }

        titleView.setText(twitterUser.name);
        subtitleView.setText(twitterUser.screenName);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3 marks the sync as running
                SyncPrefs.TwitterPrefs.setLastSyncStatus(context, 3);
                // Refreshes at once so the syncing text shows before the service sends any
                // broadcast.
                updateSyncStatus();
                if (getActivity() != null) {
                    Intent intent = new Intent("ACTION_SYNC_TWITTER", null, getActivity(), SocialSyncService.class);
                    getActivity().startService(intent);
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog answers through onPositiveClick or onNegativeClick with requestLogout
                // as the request code.
                ConfirmDialogFragment.newInstanceForFragment(
                        getResources().getString(R.string.logout),
                        getResources().getString(R.string.logout_msg),
                        R.string.logout,
                        android.R.string.cancel,
                        TwitterProfileFragment.this,
                        null,
                        requestLogout)
                        .show(getFragmentManager(), "alert");
            }
        });

        if (!TextUtils.isEmpty(twitterUser.image)) {
            // getDimension returns pixels, so dividing by density gives the dp value
            // cornerRadiusDp expects; for example, 96 px at density 2.0 gives a 48 dp radius.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density)
                    .oval(false)
                    .build();
            Picasso.with(context)
                    .load(twitterUser.image)
                    .placeholder(R.drawable.avatar_placeholder)
                    .fit()
                    .transform(transformation)
                    .into(iconView);
        } else {
            // Without an image URL the avatar is hidden.
            iconView.setVisibility(View.GONE);
        }

        // This class always returns a color here, so the title bar is recolored once content is
        // bound.
        if (getHeaderColor() != null) {
            titleBar.setBackgroundColor(getHeaderColor());
        }

        // Shows the stored status as soon as content is bound.
        updateSyncStatus();
    }

    @Override
    protected @ColorInt int getTextColor() {
        return Color.WHITE;
    }

    @Override
    protected @ColorInt @Nullable Integer getHeaderColor() {
        return Color.parseColor("#03A9F4");
    }

    private void logout() {
        // WebView cookies are removed with no callback and flushed to storage before the Twitter
        // session is cleared.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        Twitter.getSessionManager().clearActiveSession();
        Twitter.logOut();
        // Stored Twitter sync state is cleared before the activity closes.
        SyncPrefs.TwitterPrefs.clearSyncState(context);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // Status 0: never synced, 3: syncing, 1: succeeded, anything else: failed
    private void updateSyncStatus() {
        int lastSyncStatus = SyncPrefs.TwitterPrefs.getLastSyncStatus(context);
        if (lastSyncStatus == 0) {
            syncStatusView.setText(R.string.never);
            setSyncing(false);
        } else {
            if (lastSyncStatus == 3) {
                syncStatusView.setText(R.string.syncing);
                setSyncing(true);
            } else {
                // Example: status 1 fills last_sync_at with the stored date, the time in the
                // user's chosen format and the success text; status 2 gives the same with the fail
                // text.
                Date syncTime = new Date(SyncPrefs.TwitterPrefs.getLastSyncDate(context));
                int stringRes = lastSyncStatus == 1 ? R.string.success : R.string.fail;
                syncStatusView.setText(
                        String.format(Locale.US, context.getResources().getString(R.string.last_sync_at),
                                DateUtils.formatDate(syncTime),
                                DateUtils.formatTimeStyled(syncTime, AppPrefs.getTimeFormat(context)),
                                context.getResources().getString(stringRes)));
                setSyncing(false);
            }
        }
    }

    private BroadcastReceiver syncReceiver;

    private void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("RETRIEVING_TWITTER");
        filter.addAction("RETRIEVED_TWITTER_COMPLETED");
        // A fresh receiver replaces the field on each start; both actions lead to the same
        // refresh, and the filter admits only these two.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "RETRIEVING_TWITTER":
                    case "RETRIEVED_TWITTER_COMPLETED":
                        updateSyncStatus();
                        break;
                }
            }
        };
        // If the fragment is not attached, the receiver is created but not registered.
        if (getActivity() != null) {
            getActivity().registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    public void onPositiveClick(int requestCode, Parcelable parcelable) {
        switch (requestCode) {
            // Only the logout request code is acted on; other codes are ignored.
            case requestLogout:
                logout();
                break;
        }
    }

    /**
     * Cancelling the logout dialog needs no action.
     */
    @Override
    public void onNegativeClick(int requestCode, Parcelable parcelable) {

    }
}
