/*
 * Asks the user to rate the app, offering three choices. OK opens the Play Store listing through a
 * market URI, falls back to the web listing when no app handles that URI, and records the answer
 * with markRateCalled. Never records the answer without opening anything. Later only dismisses and
 * leaves the rate state as it was. The context saved in onAttach is used for the builder, the
 * package name and the font assets.
 */
package com.bridaren.mood.fragment.rate;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.FontManager;

public class RateDialogFragment extends AppCompatDialogFragment {

  private View dialogView;
  /**
   * Kept from onAttach because onCreateDialog and the button callbacks need it.
   */
  private Context context;

  public static RateDialogFragment newInstance() {
    return new RateDialogFragment();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Inflated with no parent because the AlertDialog supplies the container through setView.
    dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_prompt, null);
    bindViews(dialogView);

    return new AlertDialog.Builder(context).setView(dialogView)
        .setTitle(R.string.rate_title)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The listing is found by this app's package name.
            final String appPackageName = context.getPackageName();
            try {
              startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
              // Reached when no installed app handles market URIs; the same listing is then opened
              // by a web address.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            // Marked after the attempt to open the store, so the answer is recorded even when the
            // web fallback is used.
            AppPrefs.RateState.markRateCalled(context);
            dismiss();
          }
        })
        .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            AppPrefs.RateState.markRateCalled(context);
            dismiss();
          }
        })
        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Only dismisses; the rate state is left unchanged.
            dismiss();
          }
        })
        .create();
  }

  /**
   * Sets the message font and text and the rate icon in the inflated prompt layout.
   */
  private void bindViews(View view) {
    TextView msgView = (TextView) view.findViewById(R.id.textView01);
    msgView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
    msgView.setText(R.string.rate_msg);
    ImageView iconView = (ImageView) view.findViewById(R.id.imageView01);
    iconView.setImageResource(R.drawable.dialog_rate);
  }
}
