/*
 * Builds a confirmation alert with up to two buttons. Its title, message, button labels, request
 * code and an optional Parcelable payload travel in the fragment arguments. Each factory checks
 * that the receiver implements ConfirmDialogActionListener and throws a RuntimeException
 * otherwise; the fragment variant also makes that fragment the dialog's target. On a button click,
 * the host activity is called if it implements the listener, otherwise the target fragment. The
 * request code and payload are handed back so one receiver can tell several dialogs apart.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.bridaren.mood.R;

public class ConfirmDialogFragment extends DialogFragment {

    private Context context;

    /**
     * The activity is only type-checked here, not stored; the click handlers look up the host
     * again when a button is pressed.
     */
    public static ConfirmDialogFragment newInstance(String title, String summary, @StringRes int positive, @StringRes int negative, Activity activity, @Nullable Parcelable parcelable, int requestCode) {
        if (activity instanceof ConfirmDialogActionListener) {
            return newInstanceWithArgs(title, summary, positive, negative, parcelable, requestCode);
        } else {
            throw new RuntimeException("Activity must implement OnAlertDialogActionClickListener");
        }
    }

    public static ConfirmDialogFragment newInstanceForFragment(String title, String summary, @StringRes int positive, @StringRes int negative, Fragment fragment, @Nullable Parcelable parcelable, int requestCode) {
        ConfirmDialogFragment dialog = newInstanceWithArgs(title, summary, positive, negative, parcelable, requestCode);
        if (fragment instanceof ConfirmDialogActionListener) {
            // The request code is also stored in the arguments, and that copy is what the click
            // handlers report back.
            dialog.setTargetFragment(fragment, requestCode);
        } else {
            throw new RuntimeException("Fragment must implement OnAlertDialogActionClickListener");
        }
        return dialog;
    }

    /**
     * Shared by both factories; a null parcelable is stored as null and comes back as null in the
     * callback.
     */
    private static ConfirmDialogFragment newInstanceWithArgs(String title, String summary, @StringRes int positive, @StringRes int negative, @Nullable Parcelable parcelable, int requestCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", summary);
        args.putInt("posResId", positive);
        args.putInt("negResId", negative);
        args.putInt("requestCode", requestCode);
        args.putParcelable("parcelable", parcelable);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        final int posResId = args.getInt("posResId");
        final int negResId = args.getInt("negResId");
        final int requestCode = args.getInt("requestCode");
        final Parcelable parcelable = args.getParcelable("parcelable");

        // Uses the context saved in onAttach, so the dialog can only be built after the fragment
        // is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        // A resource id of 0 leaves that button out. For example, passing 0 as the negative id
        // gives a dialog with only a positive button.
        if (posResId > 0) {
            builder.setPositiveButton(posResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity takes precedence over the target fragment: if both implement
                    // the listener, only the activity is told of the click.
                    if (getActivity() != null && getActivity() instanceof ConfirmDialogActionListener) {
                        ((ConfirmDialogActionListener) getActivity()).onPositiveClick(requestCode, parcelable);
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmDialogActionListener) {
                        ((ConfirmDialogActionListener) getTargetFragment()).onPositiveClick(requestCode, parcelable);
                    }
                }
            });
        }
        if (negResId > 0) {
            builder.setNegativeButton(negResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null && getActivity() instanceof ConfirmDialogActionListener) {
                        ((ConfirmDialogActionListener) getActivity()).onNegativeClick(requestCode, parcelable);
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmDialogActionListener) {
                        ((ConfirmDialogActionListener) getTargetFragment()).onNegativeClick(requestCode, parcelable);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogWithTitle;
    }

    public interface ConfirmDialogActionListener {

        /**
         * Receives the request code and payload that were given to the factory; the payload may be
         * null.
         */
        void onPositiveClick(int requestCode, @Nullable Parcelable parcelable);

        void onNegativeClick(int requestCode, @Nullable Parcelable parcelable);
    }

}
