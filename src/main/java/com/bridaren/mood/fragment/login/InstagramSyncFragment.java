/*
 * Shows the signed-in Instagram account and its last sync, and lets the user start a sync or log
 * out. The sync status is an integer code in SyncPrefs.InstagramPrefs. The button writes 3 and
 * starts SocialSyncService, and updateSyncStatus turns the code into status text and the syncing
 * indicator. A receiver, registered from onStart to onStop, re-reads the code on either Instagram
 * sync broadcast. Logout goes through a confirm dialog that clears cookies, resets the Instagram
 * session, clears sync state and finishes the activity. The screen uses black text, a light grey
 * header and a black back-arrow close icon.
 */
package com.bridaren.mood.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bridaren.mood.R;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.fragment.ConfirmDialogFragment.ConfirmDialogActionListener;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.InstagramHelper;
import com.bridaren.mood.util.SyncPrefs;

import java.util.Date;
import java.util.Locale;

import net.londatiga.android.instagram.Instagram;
import net.londatiga.android.instagram.InstagramUser;

public class InstagramSyncFragment extends LoggedInFragment
  implements ConfirmDialogActionListener {
  /**
   * Taken by cast from the LoginUser parcelable in bindContent; it stays null if that parcelable
   * is not an InstagramUser.
   */
  private InstagramUser instagramUser;

  /**
   * Also the case label in onPositiveClick.
   */
  private final int logoutRequestCode = 128;

  /**
   * A new receiver is built on each onStart, and that same instance is the one unregistered in
   * onStop.
   */
  private BroadcastReceiver syncReceiver;

  public InstagramSyncFragment() {

  }

  public static InstagramSyncFragment newInstance(LoginUser loginUser) {
    InstagramSyncFragment fragment = new InstagramSyncFragment();
    putLoginUser(fragment, loginUser);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
    registerSyncReceiver();
    // A sync that ended while stopped was not heard, so the status is read again.
    updateSyncStatus();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The indicator is stopped while hidden; if the status is still 3, the next onStart turns it
    // back on.
    setSyncing(false);
    if (getActivity() != null) getActivity().unregisterReceiver(syncReceiver);
  }

  @Override
  protected void bindContent() {
    // Only an InstagramUser parcelable is taken, matching how InstagramLoginFragment builds the
    // LoginUser.
    if (loginUser.getParcelable() != null
        && loginUser.getParcelable() instanceof InstagramUser) {
      instagramUser = (InstagramUser) loginUser.getParcelable();
    }

    titleView.setText(instagramUser.fullName);
    subtitleView.setText(instagramUser.username);

    backupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 3: syncing
        SyncPrefs.InstagramPrefs.setLastSyncStatus(context, 3);
        // Because 3 was written first, the status reads "syncing" before the service sends any
        // broadcast.
        updateSyncStatus();
        if (getActivity() != null) {
          // This is the same action that InstagramLoginFragment sends right after sign-in.
          Intent intent = new Intent("ACTION_SYNC_INSTAGRAM", null, getActivity(), SocialSyncService.class);
          getActivity().startService(intent);
        }

      }
    });

    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ConfirmDialogFragment f = ConfirmDialogFragment.newInstanceForFragment(
            getResources().getString(R.string.logout),
            getResources().getString(R.string.logout_msg),
            R.string.logout,
            android.R.string.cancel,
            InstagramSyncFragment.this,
            null,
            logoutRequestCode);
        f.show(getFragmentManager(), "alert");
      }
    });

    if (!TextUtils.isEmpty(instagramUser.profilPicture)) {
      // The pixel dimension is divided by density to get the dp radius; for example, 96 px at
      // density 2.0 gives 48.
      Transformation options = new RoundedTransformationBuilder()
          .cornerRadiusDp(getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density)
          .oval(false)
          .build();
      Picasso.with(context)
          .load(instagramUser.profilPicture)
          .placeholder(R.drawable.avatar_placeholder)
          .fit()
          .transform(options)
          .into(iconView);
    } else {
      iconView.setVisibility(View.GONE);
    }

    // getHeaderColor below never returns null, so the bar is always painted.
    if (getHeaderColor() != null) titleBar.setBackgroundColor(getHeaderColor());

    updateSyncStatus();
  }

  @Override
  protected int getTextColor() {
    return Color.BLACK;
  }

  @Nullable
  @Override
  protected Integer getHeaderColor() {
    // A light grey header keeps the black title text and the black close icon readable.
    return Color.parseColor("#ededed");
  }

  private void logout() {
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();

    Instagram instagram = InstagramHelper.createInstagram(context);
    // A fresh client is built only to reach the stored session, and getSession is null-checked
    // before the reset.
    if (instagram.getSession() != null) instagram.getSession().reset();
    SyncPrefs.InstagramPrefs.clearSyncState(context);

    if (getActivity() != null) getActivity().finish();
  }

  private void updateSyncStatus() {
    int status = SyncPrefs.InstagramPrefs.getLastSyncStatus(context);
    // Status values: 0 never, 3 syncing, 1 success, anything else failed
    if (status == 0) {
      syncStatusView.setText(R.string.never);
      setSyncing(false);
    } else if (status == 3) {
      syncStatusView.setText(R.string.syncing);
      setSyncing(true);
    } else {
      // Only statuses other than 0 and 3 get here. Status 1 shows the last_sync_at text with date,
      // styled time and success; any other value, such as 2, shows fail.
      Date d = new Date(SyncPrefs.InstagramPrefs.getLastSyncDate(context));
      int statusRes = status == 1
          ? R.string.success : R.string.fail;
      syncStatusView.setText(String.format(
          Locale.US,
          context.getResources().getString(R.string.last_sync_at),
          DateUtils.formatDate(d),
          DateUtils.formatTimeStyled(d, AppPrefs.getTimeFormat(context)),
          context.getResources().getString(statusRes)
      ));

      setSyncing(false);
    }
  }

  private void registerSyncReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("RETRIEVING_INSTAGRAM");
    filter.addAction("RETRIEVED_INSTAGRAM_COMPLETED");

    syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
          case "RETRIEVING_INSTAGRAM":
          // Both actions only re-read the stored status; unlike the Drive screen, the button's
          // enabled state is never changed.
          case "RETRIEVED_INSTAGRAM_COMPLETED":
            updateSyncStatus();
            break;
        }
      }
    };

    if (getActivity() != null) getActivity().registerReceiver(syncReceiver, filter);
  }

  @Override
  public void onPositiveClick(int requestCode, Parcelable parcelable) {
    switch (requestCode) {
      // logoutRequestCode is a final int set to a constant, which makes it usable as a case label.
      case logoutRequestCode:
        logout();
    }
  }

  @Override
  public void onNegativeClick(int requestCode, Parcelable parcelable) {

  }

  @Override
  protected Drawable getCloseIcon() {
    // mutate gives this drawable its own state, so the black tint doesn't change other drawables
    // loaded from the same resource.
    Drawable d = context.getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
    DrawableCompat.setTint(d, Color.BLACK);
    return d;
  }
}
