/*
 * Shows the Facebook account linked to the app and lets the user start a sync or log out.
 * bindContent fills the header from the FbUser inside the login user. It wires the backup button
 * to write the in-progress status into SyncPrefs and start SocialSyncService, and wires logout
 * through a confirm dialog that answers in onPositiveClick. The status text is set only in
 * updateSyncStatus, which reads SyncPrefs on bind, on start, on each backup click and on each
 * broadcast the receiver hears. The receiver is registered in onStart and unregistered in onStop,
 * so those two must stay paired.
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
import com.facebook.login.LoginManager;
import com.bridaren.mood.R;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.FbUser;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.SyncPrefs;

import org.parceler.Parcels;

import java.util.Date;
import java.util.Locale;

public class FacebookSyncFragment extends LoggedInFragment
    implements ConfirmDialogFragment.ConfirmDialogActionListener {
  /**
   * A compile-time constant, which lets onPositiveClick use it as a case label to match the
   * dialog's answer to the logout action.
   */
  private final int logoutRequestCode = 128;

  private FbUser user;

  /**
   * Created anew in every onStart and handed to unregisterReceiver in onStop.
   */
  private BroadcastReceiver receiver;

  /**
   * The login user is stored through the base class, which exposes it as loginUser when
   * bindContent runs.
   */
  public static FacebookSyncFragment newInstance(LoginUser loginUser) {
    FacebookSyncFragment fragment = new FacebookSyncFragment();
    LoggedInFragment.putLoginUser(fragment, loginUser);
    return fragment;
  }

  @Override public void onStart() {
    super.onStart();
    registerSyncReceiver();
    // A sync that ended while stopped was not heard, so the status is read again.
    updateSyncStatus();
  }

  @Override public void onStop() {
    super.onStop();
    // Turns the syncing indicator off while hidden; onStart reads the stored status again and
    // turns it back on if a sync is still marked as running.
    setSyncing(false);
    if (getActivity() != null) {
      getActivity().unregisterReceiver(receiver);
    }
  }

  @Override protected void bindContent() {
    if (loginUser.getParcelable() != null) {
      // The profile travels inside the login user as a Parceler-wrapped parcelable.
      user = Parcels.unwrap(loginUser.getParcelable());
    }
    titleView.setText(user.name);
    subtitleView.setText("");
    backupButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // 3 marks the sync as in progress
        SyncPrefs.FacebookPrefs.setLastSyncStatus(context, 3);
        // Redraws at once so the view shows syncing before the service sends any broadcast.
        updateSyncStatus();

        if (getActivity() != null) {
          Intent intent = new Intent("ACTION_SYNC_FACEBOOK", null, getActivity(), SocialSyncService.class);
          getActivity().startService(intent);
        }
      }
    });
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Passes this fragment as the listener, no item, and logoutRequestCode, so the positive
        // answer comes back to onPositiveClick.
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceForFragment(
            getResources().getString(R.string.logout),
            getResources().getString(R.string.logout_msg),
            R.string.logout,
            android.R.string.cancel,
            FacebookSyncFragment.this,
            null,
            logoutRequestCode);
        fragment.show(getFragmentManager(), "alert");
      }
    });
    if (!TextUtils.isEmpty(user.url)) {
      // getDimension gives pixels and dividing by density turns them into dp for cornerRadiusDp;
      // for example, 96 px at density 2 gives a radius of 48 dp.
      float avatarSize = getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density;
      Transformation opts = new RoundedTransformationBuilder().cornerRadiusDp(avatarSize).oval(false).build();
      Picasso.with(context)
          .load(user.url)
          .placeholder(R.drawable.avatar_placeholder)
          .fit()
          .transform(opts)
          .into(iconView);
    } else {
      iconView.setVisibility(View.GONE);
    }
    if (getHeaderColor() != null) {
      titleBar.setBackgroundColor(getHeaderColor());
    }
    updateSyncStatus();
  }

  @Override protected int getTextColor() {
    return Color.WHITE;
  }

  @Nullable @Override protected Integer getHeaderColor() {
    return Color.parseColor("#3F51B5");
  }

  @Override public void onPositiveClick(int requestCode, Parcelable item) {
    switch (requestCode) {
      // This is the only request code handled; any other code, and every negative answer, does
      // nothing.
      case logoutRequestCode:
        logout();
        break;
    }
  }

  @Override public void onNegativeClick(int requestCode, Parcelable item) {

  }


  private void logout() {
    // WebView cookies are removed and then flushed to storage. After that the Facebook SDK session
    // ends, the stored sync state is cleared, and the host activity closes.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
    LoginManager.getInstance().logOut();

    SyncPrefs.FacebookPrefs.clearSyncState(context);

    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  private void updateSyncStatus() {
    // 0 = never synced, 3 = syncing, 1 = success, anything else = failed
    int lastStatus = SyncPrefs.FacebookPrefs.getLastSyncStatus(context);
    if (lastStatus == 0) {
      syncStatusView.setText(R.string.never);
      setSyncing(false);
    } else if (lastStatus == 3) {
      syncStatusView.setText(R.string.syncing);
      setSyncing(true);
    } else {
      // The stored last-sync time is used as epoch milliseconds.
      Date date = new Date(SyncPrefs.FacebookPrefs.getLastSyncDate(context));
      int resultId = (lastStatus == 1) ? R.string.success : R.string.fail;
      // The format receives the date, the time in the user's chosen time format, and the success
      // or fail word, in that order.
      syncStatusView.setText(String.format(Locale.US, context.getResources().getString(R.string.last_sync_at),
          DateUtils.formatDate(date), DateUtils.formatTimeStyled(date, AppPrefs.getTimeFormat(context)),
          context.getResources().getString(resultId)));
      setSyncing(false);
    }
  }

  private void registerSyncReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("RETRIEVING_FACEBOOK");
    filter.addAction("RETRIEVED_FACEBOOK_COMPLETED");

    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Both actions just re-read the status, because the service's progress is read from
        // SyncPrefs and not from the intent.
        switch (intent.getAction()) {
          case "RETRIEVING_FACEBOOK":
          case "RETRIEVED_FACEBOOK_COMPLETED":
            updateSyncStatus();
            break;
        }
      }
    };
    if (getActivity() != null) {
      getActivity().registerReceiver(receiver, filter);
    }
  }

}
