/*
 * Shows the signed-in Google Drive account with its backup status and lets the user start a
 * backup, ask for a restore, or log out. The backup status is an integer code in SyncPrefs. The
 * backup button writes 3 before starting BackupService, and updateBackupStatus reads the code to
 * set the status text and the syncing indicator. A receiver, registered from onStart to onStop,
 * re-reads the code when backup broadcasts arrive. Logout goes through a confirm dialog. Its
 * positive answer, matched by request code, clears cookies and sync state and finishes the
 * activity.
 */
package com.bridaren.mood.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.fragment.ConfirmDialogFragment.ConfirmDialogActionListener;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.GoogleUser;
import com.bridaren.mood.service.BackupService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.SyncPrefs;

import org.parceler.Parcels;

import java.util.Date;
import java.util.Locale;

public class GoogleDriveFragment extends LoggedInFragment
  implements ConfirmDialogActionListener {
  /**
   * Unwrapped from the LoginUser parcel in bindContent; the name, email and photo shown all come
   * from it.
   */
  private GoogleUser googleUser;
  /**
   * Also the case label in onPositiveClick.
   */
  private final int logoutRequestCode = 128;

  /**
   * A new receiver is built on each onStart, and that same instance is the one unregistered in
   * onStop.
   */
  private BroadcastReceiver backupReceiver;

  public GoogleDriveFragment() {

  }

  public static GoogleDriveFragment newInstance(LoginUser loginUser) {
    GoogleDriveFragment fragment = new GoogleDriveFragment();
    putLoginUser(fragment, loginUser);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered in onStart and removed in onStop so the pair stays balanced; the receiver is
    // rebuilt each start. A backup that ended while stopped was not heard, so the button and the
    // status are read again here.
    registerBackupReceiver();
    // The button is re-enabled unless the stored status is still 3, so a backup in progress keeps
    // it disabled.
    if (backupButton != null && SyncPrefs.GooglePrefs.getLastSyncStatus(context) != 3) backupButton.setEnabled(true);
    updateBackupStatus();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The indicator is stopped while hidden; if the status is still 3, the next onStart's
    // updateBackupStatus turns it back on.
    setSyncing(false);
    if (getActivity() != null) getActivity().unregisterReceiver(backupReceiver);
  }

  @Override
  protected void bindContent() {
    if (loginUser.getParcelable() != null) {
      // Parcels.unwrap reverses the Parcels.wrap that GoogleLoginFragment used when it built this
      // LoginUser.
      googleUser = Parcels.unwrap(loginUser.getParcelable());
    }

    titleView.setText(googleUser.name);
    subtitleView.setText(googleUser.email);

    backupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 3: syncing
        SyncPrefs.GooglePrefs.setLastSyncStatus(context, 3);
        // Because 3 was written first, the status reads "syncing" at once, before the service
        // sends any broadcast.
        updateBackupStatus();
        if (getActivity() != null) {
          Intent intent = new Intent("ACTION_SYNC", null, getActivity(), BackupService.class);
          getActivity().startService(intent);
        }

      }
    });

    restoreButton.setVisibility(View.VISIBLE);
    // The restore button is made visible here, and the request goes to LoginActivity with the
    // title bar, this fragment and the current user.
    restoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((LoginActivity)getActivity()).onRestoreRequested(titleBar, GoogleDriveFragment.this, loginUser);
      }
    });

    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This fragment is passed as listener together with logoutRequestCode, so the user's
        // answer comes back to onPositiveClick with 128.
        ConfirmDialogFragment f = ConfirmDialogFragment.newInstanceForFragment(
            getResources().getString(R.string.logout),
            getResources().getString(R.string.logout_msg),
            R.string.logout,
            android.R.string.cancel,
            GoogleDriveFragment.this,
            null,
            logoutRequestCode);
        f.show(getFragmentManager(), "alert");
      }
    });

    if (!TextUtils.isEmpty(googleUser.photo)) {
      // cornerRadiusDp takes dp, so the pixel dimension is divided by density; for example, 96 px
      // at density 2.0 gives a 48 dp radius.
      Transformation options = new RoundedTransformationBuilder()
          .cornerRadiusDp(getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density)
          .oval(false)
          .build();
      Picasso.with(context)
          .load(googleUser.photo)
          .placeholder(R.drawable.avatar_placeholder).fit()
          .transform(options)
          .into(iconView);
    } else {
      // Without a photo URL the avatar view is hidden entirely rather than showing the
      // placeholder.
      iconView.setVisibility(View.GONE);
    }

    if (getHeaderColor() != null) titleBar.setBackgroundColor(getHeaderColor());

    backupTitleView.setText(String.format(
        context.getResources().getString(R.string.backup),
        context.getResources().getString(R.string.google_drive)
    ));
    updateBackupStatus();
  }

  @Override
  protected int getTextColor() {
    return Color.WHITE;
  }

  private void logout() {
    // Passing null means no completion callback; flush then writes the cleared cookie store to
    // storage.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
    SyncPrefs.GooglePrefs.clearSyncState(context);
    if (getActivity() != null) getActivity().finish();
  }

  private void updateBackupStatus() {
    int status = SyncPrefs.GooglePrefs.getLastSyncStatus(context);
    // Status values: 0 never, 3 syncing, 1 success, anything else failed
    if (status == 0) {
      syncStatusView.setText(R.string.never);
      setSyncing(false);
    } else if (status == 3) {
      syncStatusView.setText(R.string.syncing);
      setSyncing(true);
    } else {
      // Only statuses other than 0 and 3 get here. Status 1 reads as success; any other value,
      // such as 2, reads as fail. The stored date fills the date and styled-time slots of the
      // last_backup_on text.
      Date d = new Date(SyncPrefs.GooglePrefs.getLastSyncDate(context));
      int statusRes = status == 1
          ? R.string.success : R.string.fail;
      syncStatusView.setText(String.format(
          Locale.US,
          context.getResources().getString(R.string.last_backup_on),
          DateUtils.formatDate(d),
          DateUtils.formatTimeStyled(d, AppPrefs.getTimeFormat(context)),
          context.getResources().getString(statusRes)
      ));

      setSyncing(false);
    }
  }

  private void registerBackupReceiver() {
    IntentFilter filter = new IntentFilter();
    // The receiver hears only intents carrying one of these two action strings.
    filter.addAction("BACKING_UP");
    filter.addAction("BACKUP_UP_COMPLETED");

    backupReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
          case "BACKING_UP":
            // The button stays disabled while a backup runs, so a second one can't be started
            // until the completion broadcast.
            if (backupButton != null) backupButton.setEnabled(false);
            updateBackupStatus();
            break;

          case "BACKUP_UP_COMPLETED":
            if (backupButton != null) backupButton.setEnabled(true);
            updateBackupStatus();
            break;
        }
      }
    };

    if (getActivity() != null) getActivity().registerReceiver(backupReceiver, filter);
  }

  @Override
  public void onPositiveClick(int requestCode, Parcelable extras) {
    switch (requestCode) {
      // logoutRequestCode is a final int set to a constant, which makes it a constant variable
      // that a case label may use.
      case logoutRequestCode:
        logout();
        break;
    }
  }

  @Override
  public void onNegativeClick(int requestCode, Parcelable extras) {

  }
}
