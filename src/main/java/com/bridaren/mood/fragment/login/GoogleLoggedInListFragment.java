/*
 * Lists backups in the Drive app-data folder of the signed-in Google account and lets the user
 * restore or delete each one. A local external.zip in the public Downloads folder can also be
 * restored. populateViews fills the header and creates the adapter. onViewCreated builds the Drive
 * client from the stored account name and loads the file list on a pool thread into the adapter.
 * Row and delete-icon clicks open confirm dialogs carrying the row's FileWrapper, and
 * onPositiveClick routes the answer by request code. Restores run in RestoreService, whose
 * broadcasts switch the restoring indicator through a receiver registered from onStart to onStop.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.custom.auth.CredentialBuilder;
import com.bridaren.mood.custom.auth.CredentialException;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.model.social.GoogleUser;
import com.bridaren.mood.service.RestoreService;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.DriveHelper;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.SyncPrefs;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("LongLogTag")
public class GoogleLoggedInListFragment extends AccountListFragment
    implements ConfirmDialogFragment.ConfirmDialogActionListener {
  /**
   * The two request codes tell onPositiveClick whether a confirmed dialog came from a restore
   * click or a delete click.
   */
  private final int restoreRequestCode = 528;
  private final int deleteRequestCode = 297;
  private final String TAG = "GoogleLoggedInListFragment";

  private GoogleUser user;
  /**
   * Stays null when no account name is stored or when building the service throws; the list load
   * then yields null and a delete yields false.
   */
  private Drive driveService;

  private BroadcastReceiver syncReceiver;

  /**
   * Created in populateViews; the background tasks check it for null before touching rows.
   */
  private FileAdapter adapter;

  public static GoogleLoggedInListFragment newInstance(LoginUser loginUser) {
    GoogleLoggedInListFragment fragment = new GoogleLoggedInListFragment();
    AccountListFragment.putLoginUser(fragment, loginUser);
    return fragment;
  }

  @Override public void onStart() {
    super.onStart();
    registerSyncReceiver();
  }

  @Override public void onStop() {
    super.onStop();
    if (getActivity() != null) {
      getActivity().unregisterReceiver(syncReceiver);
    }
  }

  @Override protected void populateViews() {
    if (loginUser.getParcelable() != null) {
      user = Parcels.unwrap(loginUser.getParcelable());
    }
    titleView.setText(user.name);
    subtitleView.setText(user.email);
    if (!TextUtils.isEmpty(user.photo)) {
      float avatarSize = getResources().getDimension(R.dimen.login_avatar_dimen) / getResources().getDisplayMetrics().density;
      Transformation opts = new RoundedTransformationBuilder().cornerRadiusDp(avatarSize).oval(false).build();
      Picasso.with(context)
          .load(user.photo)
          .placeholder(R.drawable.avatar_placeholder)
          .fit()
          .transform(opts)
          .into(iconView);
    } else {
      iconView.setVisibility(View.GONE);
    }
    if (getTintColor() != null) {
      titleBar.setBackgroundColor(getTintColor());
    }

    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    adapter = new FileAdapter();
    recyclerView.setAdapter(adapter);

    // The local restore action is offered only if this file exists when the views are populated;
    // later changes on disk are not noticed.
    final java.io.File file = new java.io.File(FileUtils.getPublicDownloadsDir(), "external.zip");
    if (file.exists()) {
      getActionView().setVisibility(View.VISIBLE);
      getActionView().setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          restoreFromLocal(file);
        }
      });
    }
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs on the main thread before the task starts, so the background load sees driveService
    // already set or left null.
    loadDriveCredential();
    // Using the thread-pool executor lets this load run alongside other AsyncTasks instead of
    // queuing behind them on the serial default.
    new AsyncTask<Void, Void, List<File>>() {
      @Override protected void onPreExecute() {
        setLoadingVisible(true);
        super.onPreExecute();
      }

      @Override protected List<File> doInBackground(Void... params) {
        return loadFiles(params);
      }

      @Override protected void onPostExecute(List<File> files) {
        onResult(files);
      }

      // A null list, meaning no Drive client, and an empty list both show the empty view.
      // Otherwise each file becomes a wrapper in state 1 and replaces the adapter contents, so
      // three files give three rows and hide the empty view.
      protected void onResult(List<File> files) {
        super.onPostExecute(files);
        setLoadingVisible(false);
        if (emptyView != null && adapter != null) {
          if (files != null) {
            emptyView.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
            ArrayList<FileWrapper> items = new ArrayList<>();
            for (File item : files) {
              items.add(new FileWrapper(item));
            }
            adapter.setItems(items);
          } else {
            emptyView.setVisibility(View.VISIBLE);
          }
        }
      }

      protected List<File> loadFiles(Void... params) {
        // "appDataFolder" is the Drive API's alias for the app's hidden per-user folder.
        return (driveService != null) ?
            DriveHelper.listFilesInFolder(driveService, "appDataFolder") : null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override protected int getTextColor() {
    return Color.WHITE;
  }

  private void registerSyncReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("RESTORING_COMPLETED_FAIL");
    filter.addAction("RESTORING_COMPLETED_SUCCESS");
    filter.addAction("RESTORING");
    // Restore progress arrives only through these broadcasts; the toast codes are passed through
    // to ErrorNotifier as they stand.
    syncReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
          case "RESTORING":
            setRestoringVisible(true);
            break;
          case "RESTORING_COMPLETED_SUCCESS":
            setRestoringVisible(false);
            // The outer fragment's context is named explicitly because onReceive's own parameter
            // is also called context and would shadow it.
            ErrorNotifier.showToast(GoogleLoggedInListFragment.this.context, 0);
            break;
          case "RESTORING_COMPLETED_FAIL":
            setRestoringVisible(false);
            ErrorNotifier.showToast(GoogleLoggedInListFragment.this.context, 4);
            break;
        }
      }
    };
    if (getActivity() != null) {
      getActivity().registerReceiver(syncReceiver, filter);
    }
  }

  /**
   * The item is the FileWrapper that the click listener read from the row's tag and passed to the
   * dialog.
   */
  @Override public void onPositiveClick(int requestCode, Parcelable item) {
    switch (requestCode) {
      case deleteRequestCode:
        deleteFile((FileWrapper) item);
        break;
      case restoreRequestCode:
        restoreFile((FileWrapper) item);
        break;
    }
  }

  @Override public void onNegativeClick(int requestCode, Parcelable item) {

  }

  /**
   * Builds a credential for the Drive scopes, with exponential backoff, for the account id kept in
   * SyncPrefs. A CredentialException is logged and leaves driveService unset; only the Play
   * Services type adds an extra error log.
   */
  private void loadDriveCredential() {
    List<String> scopes = DriveHelper.getDriveScopes();
    CredentialBuilder builder = CredentialBuilder.forScopes(context, scopes).setBackOff(new com.google.api.client.util.ExponentialBackOff());
    String accountName = SyncPrefs.GooglePrefs.getUserId(context);

    if (!TextUtils.isEmpty(accountName)) {
      builder.setAccountName(accountName);
      Log.d(TAG, "Google: Credential is " + accountName);
      try {
        driveService = DriveHelper.buildDriveService(builder);
        Log.d(TAG, "Google: Got credential!");
      } catch (CredentialException e) {
        e.printStackTrace();
        if (e.getErrorType() == CredentialException.TYPE_GOOGLE_PLAY_SERVICES) {
          Log.e(TAG, "Google: Error Getting Service!");
        }
      }
    }
  }

  /**
   * The row first goes to state 2 (progress shown, row disabled), and the file is then deleted on
   * a pool thread by its Drive id. On success the row is removed; on failure it returns to state 1
   * and is rebound.
   */
  private void deleteFile(final FileWrapper wrapper) {
    new AsyncTask<FileWrapper, Void, Pair<Boolean, FileWrapper>>() {
      @Override protected void onPreExecute() {
        super.onPreExecute();
        if (adapter != null) {
          // state plays no part in compare, so changing it in place keeps the wrapper findable by
          // updateItem's lookup.
          wrapper.state = 2;
          adapter.updateItem(wrapper);
        }
      }

      @Override protected Pair<Boolean, FileWrapper> doInBackground(FileWrapper... params) {
        return deleteInBackground(params);
      }

      @Override protected void onPostExecute(Pair<Boolean, FileWrapper> result) {
        onDeleted(result);
      }

      protected void onDeleted(Pair<Boolean, FileWrapper> result) {
        super.onPostExecute(result);
        if (adapter != null) {
          FileWrapper target = result.second;
          if (result.first) {
            adapter.removeItem(target);
          } else {
            target.state = 1;
            adapter.updateItem(target);
          }
          if (emptyView != null) {
            // When the last row is deleted the count drops to 0 and the empty view appears again.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
          }
        }
      }

      protected Pair<Boolean, FileWrapper> deleteInBackground(FileWrapper... params) {
        if (driveService != null && params.length > 0) {
          // getId() is the same id that areItemsTheSame and the restore intent use.
          boolean result = DriveHelper.deleteFile(driveService, params[0].file.getId());
          return new Pair<>(result, params[0]);
        }
        return new Pair<>(false, null);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wrapper);
  }

  private void restoreFile(FileWrapper wrapper) {
    // Sends the Drive id under ARG_GOOGLE_ID, while restoreFromLocal sends the local file under
    // ARG_FILE, both with the ACTION_SYNC action. The indicator is shown at once, before
    // RestoreService broadcasts.
    Intent intent = new Intent("ACTION_SYNC", null, getActivity(), RestoreService.class);
    intent.putExtra("ARG_GOOGLE_ID", wrapper.file.getId());
    getActivity().startService(intent);
    setRestoringVisible(true);
  }

  private void restoreFromLocal(java.io.File file) {
    Intent intent = new Intent("ACTION_SYNC", null, getActivity(), RestoreService.class);
    // java.io.File is Serializable, so it goes into the intent as a serializable extra.
    intent.putExtra("ARG_FILE", file);
    getActivity().startService(intent);
    setRestoringVisible(true);
  }

  private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The tag is set in FileViewHolder.bind, so a view with no bound wrapper is ignored.
      if (v.getTag() != null && (v.getTag() instanceof FileWrapper)) {
        FileWrapper item = (FileWrapper) v.getTag();

        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceForFragment(
            getResources().getString(R.string.delete),
            getResources().getString(R.string.delete_msg),
            R.string.delete,
            android.R.string.cancel,
            GoogleLoggedInListFragment.this,
            item,
            deleteRequestCode);
        fragment.show(getFragmentManager(), "alert");
      }
    }
  };

  private final View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (v.getTag() != null && (v.getTag() instanceof FileWrapper)) {
        FileWrapper item = (FileWrapper) v.getTag();

        // Same dialog flow as delete, but with an OK label and restoreRequestCode so
        // onPositiveClick starts a restore.
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceForFragment(
            getResources().getString(R.string.restore),
            getResources().getString(R.string.restore_msg),
            android.R.string.ok,
            android.R.string.cancel,
            GoogleLoggedInListFragment.this,
            item,
            restoreRequestCode);
        fragment.show(getFragmentManager(), "alert");
      }
    }
  };

  /**
   * Parcelable so ConfirmDialogFragment can carry the row it was opened for and hand it back to
   * onPositiveClick.
   */
  private static class FileWrapper implements Parcelable {
    // 0 = disabled, 1 = normal, 2 = deleting
    int state;
    /**
     * The Drive File model is a map of its JSON fields, which is what lets it go through writeMap
     * and readMap.
     */
    File file;

    FileWrapper(File file) {
      state = 1;
      this.file = file;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeInt(state);
      // The file is written as a map and read back with readMap into a new File, so both sides must
      // keep this order: state first, then file.
      out.writeMap(file);
    }

    public static final Parcelable.Creator<FileWrapper> CREATOR
        = new Parcelable.Creator<FileWrapper>() {
      public FileWrapper createFromParcel(Parcel in) {
        return new FileWrapper(in);
      }

      public FileWrapper[] newArray(int size) {
        return new FileWrapper[size];
      }
    };

    private FileWrapper(Parcel in) {
      state = in.readInt();
      file = new File();
      // A fresh File is filled from the map, so the restored wrapper is a new object rather than
      // the one held in the adapter.
      in.readMap(file, File.class.getClassLoader());
    }
  }

  /**
   * Rows are kept in a SortedList, and its callbacks turn each insert, remove, move and change
   * into the matching RecyclerView notification so rows animate.
   */
  private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private SortedList<FileWrapper> items;

    FileAdapter() {
      super();
      items = new SortedList<>(FileWrapper.class, new SortedList.Callback<FileWrapper>() {
        @Override public int compare(FileWrapper lhs, FileWrapper rhs) {
          // Rows are sorted by the created time, the same value shown as the row date in bind.
          return Long.compare(lhs.file.getCreatedTime().getValue(), rhs.file.getCreatedTime().getValue());
        }

        @Override public void onChanged(int position, int count) {
          notifyItemRangeChanged(position, count);
        }

        @Override public boolean areContentsTheSame(FileWrapper oldItem, FileWrapper newItem) {
          // Two rows count as the same file when the id matches, and as unchanged when the MD5 checksum matches;
          // updateItemAt relies on these to rebind a row.
          return oldItem.file.getMd5Checksum().equals(newItem.file.getMd5Checksum());
        }

        @Override public boolean areItemsTheSame(FileWrapper item1, FileWrapper item2) {
          // Identity is the Drive id, so two wrappers for the same file count as one row even when
          // they are separate objects.
          return item1.file.getId().equals(item2.file.getId());
        }

        @Override public void onInserted(int position, int count) {
          notifyItemRangeInserted(position, count);
        }

        @Override public void onRemoved(int position, int count) {
          notifyItemRangeRemoved(position, count);
        }

        @Override public void onMoved(int fromPosition, int toPosition) {
          notifyItemMoved(fromPosition, toPosition);
        }
      });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.list_item_logged_in, parent, false);

      return new FileViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((FileViewHolder) holder).bind(items.get(position));
    }

    @Override public int getItemCount() {
      return items.size();
    }

    public void setItems(@NonNull ArrayList<FileWrapper> collection) {
      // Clearing first makes each load replace the list; addAll then sorts the whole batch in one
      // pass.
      items.clear();
      items.addAll(collection);
    }

    public void updateItem(FileWrapper item) {
      // The index is negative when the wrapper is no longer listed, for example after removal, and
      // the update is then skipped.
      int index = items.indexOf(item);
      if (index >= 0) {
        items.updateItemAt(index, item);
      }
    }

    public void removeItem(FileWrapper item) {
      items.remove(item);
    }
  }

  private class FileViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView, dateView;
    private View deleteView, progressView;

    /**
     * Listeners are attached once per holder; bind sets the tags they use to find which wrapper a
     * click belongs to.
     */
    public FileViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(itemClickListener);

      titleView = (TextView) itemView.findViewById(R.id.text);
      dateView = (TextView) itemView.findViewById(R.id.date);
      titleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
      dateView.setTypeface(FontManager.getItalicTypeface(context.getAssets()));

      deleteView = itemView.findViewById(R.id.iconDeleteContainer);
      deleteView.setOnClickListener(deleteClickListener);

      progressView = itemView.findViewById(R.id.progressContainer);
    }

    public void bind(FileWrapper item) {
      itemView.setTag(item);
      deleteView.setTag(item);

      titleView.setText(item.file.getName());

      // The created time is used as epoch milliseconds, the same value the list is sorted by.
      Date date = new Date(item.file.getCreatedTime().getValue());
      dateView.setText(String.format("%s %s",
          DateUtils.formatDate(date), DateUtils.formatTimeStyled(date, AppPrefs.getTimeFormat(context))));

      // State 1 is fully enabled. State 0 dims the row to 55% and disables both the row and the
      // delete icon. State 2 hides the delete icon and shows the progress view in its place.
      switch (item.state) {
        case 1:
          deleteView.setEnabled(true);
          deleteView.setVisibility(View.VISIBLE);
          progressView.setVisibility(View.GONE);
          itemView.setEnabled(true);
          titleView.setAlpha(1f);
          dateView.setAlpha(1f);
          deleteView.setAlpha(1f);
          break;
        case 0:
          deleteView.setEnabled(false);
          deleteView.setVisibility(View.VISIBLE);
          progressView.setVisibility(View.GONE);
          itemView.setEnabled(false);
          titleView.setAlpha(0.55f);
          dateView.setAlpha(0.55f);
          deleteView.setAlpha(0.55f);
          break;
        case 2:
          deleteView.setVisibility(View.GONE);
          progressView.setVisibility(View.VISIBLE);
          itemView.setEnabled(false);
          titleView.setAlpha(0.55f);
          dateView.setAlpha(0.55f);
          deleteView.setAlpha(0.55f);
          break;
      }
    }
  }
}
