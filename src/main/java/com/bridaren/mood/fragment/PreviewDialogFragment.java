/*
 * Shows a preview of the journals between two dates as an HTML table and exports it as an .xlsx
 * file. One row per journal is merged into a bundled template and loaded into a WebView that has
 * JavaScript and a JsHandler bridge. The OK button stays disabled until the page finishes loading;
 * pressing it asks the user where to save. The chosen URI is kept for JsHandler to read through
 * getUri, and the page is told to export; JsHandler then reports back through done, which closes
 * the dialog.
 */
package com.bridaren.mood.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.custom.js.JsHandler;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.LocaleUtils;
import com.bridaren.mood.util.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class PreviewDialogFragment extends DialogFragment implements JsHandler.Callback {
  /**
   * Tag for the WebView console messages forwarded to Logcat.
   */
  public final  String    logTag      = "PreviewDialogFragment";
  /**
   * Request code that ties the save-location result in onActivityResult to the OK button's
   * request.
   */
  private final int       exportRequestCode = 123;
  private Context         context;
  private Button          okButton;
  private ProgressBar     progressBar;
  /**
   * Save location the user picked; getUri returns null until onActivityResult sets it.
   */
  private Uri             exportUri;
  private Locale          locale;
  private WebView         webView;

  public static PreviewDialogFragment newInstance(Date date1, Date date2) {
    final Bundle bundle = new Bundle();
    bundle.putSerializable("date1", date1);
    bundle.putSerializable("date2", date2);
    final PreviewDialogFragment frag = new PreviewDialogFragment();
    frag.setArguments(bundle);
    return frag;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void onResume() {
    // The locale is applied again on both resume and pause.
    super.onResume();
    applyLocale();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    applyLocale();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The positive button gets a null listener here; onShow replaces its click listener so that
    // pressing OK does not close the dialog.
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.preview)
        .setView(createContentView())
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown, so it is fetched here and kept disabled
        // until onPageFinished enables it.
        okButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Asks the system for a place to create a spreadsheet document named "moodcast-" plus
            // the current time in milliseconds, with the .xlsx extension.
            final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .putExtra(Intent.EXTRA_TITLE, "moodcast-" + new Date().getTime() + ".xlsx");
            startActivityForResult(saveIntent, exportRequestCode);
          }
        });
      }
    });

    return dialog;
  }
  
  private View createContentView() {
    final View v = LayoutInflater.from(context).inflate(R.layout.dialog_preview, null);
    setupWebView(v);
    return v;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    if (requestCode == exportRequestCode && resultCode == Activity.RESULT_OK) {
      // We actually got the save URI of our export file here
      exportUri = resultData.getData();
      if (okButton != null) {
        // Disabled again so the export cannot be started twice while the page is writing the file.
        okButton.setEnabled(false);
      }
      if (webView != null) {
        // Runs the page's exportNow function; the page gets the target through getUri.
        webView.loadUrl("javascript:exportNow();");
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView(View v) {
    // Both range bounds come from newInstance and are passed unchanged to the journal query.
    final Date date1 = (Date) getArguments().getSerializable("date1");
    final Date date2 = (Date) getArguments().getSerializable("date2");
    webView = v.findViewById(android.R.id.content);
    progressBar = v.findViewById(android.R.id.progress);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setLongClickable(false);
    // The page reaches JsHandler under the JavaScript name MoodCast; JsHandler receives this
    // fragment as its Callback.
    webView.addJavascriptInterface(new JsHandler(context, this), "MoodCast");
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Sends page console output to Logcat with the line number and source; returning true
        // marks the message as handled.
        Log.d(logTag, cm.message() + " -- From line "
            + cm.lineNumber() + " of "
            + cm.sourceId() );
        return true;
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
          progressBar.setVisibility(View.VISIBLE);
        }
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
        // The page has loaded, so an export can be requested now.
        if (okButton != null) {
          okButton.setEnabled(true);
        }
      }
    });
    // If the template cannot be read, html stays empty, the replacements change nothing and a
    // blank page is loaded.
    String html = "";
    try {
      html = FileUtils.readStream(context.getAssets().open("xls/index.html"));
    } catch (IOException e) {
      e.printStackTrace();
    }
    final StringBuilder sb = new StringBuilder();
    // Builds one table row for each journal between date1 and date2.
    JournalRepository.getInstance(context).forEachJournal(date1, date2, new JournalRepository.JournalCallback() {
      @Override
      public void onJournal(Journal journal) {
        String dateTimeSpan = DateUtils.formatTimeStyled(journal.getDateOfJournal(), AppPrefs.getTimeFormat(context));
        // tz is null when no zone text can be formed; then the time span is shown without a zone
        // part.
        Pair<String, Integer> tz = DateUtils.formatTimeWithOffset(
            journal.getDateOfJournal(),
            journal.getJournalUtcOffset(),
            AppPrefs.getTimeFormat(context));
        if (tz != null) {
          dateTimeSpan += " / <i>" + tz.first;
          if (tz.second != 0) {
            // A positive offset gets an explicit plus and a negative one already carries its
            // minus, so 2 gives "(+2)" and -5 gives "(-5)"; zero is left out.
            final String fmt = tz.second >= 0 ? "+%d" : "%d";
            dateTimeSpan += " (" + String.format(fmt, tz.second) + ")";
          }
          dateTimeSpan += "</i>";
        }
        final List<String> labels = new ArrayList<>();
        for (Label label: journal.getLabels()) {
          labels.add(label.getActivityName());
        }
        // Activity names are joined with commas and then HTML-escaped as one string.
        final String labelsHtml = TextUtils.htmlEncode(TextUtils.join(", ", labels));
        // Columns: date, styled time with zone, mood number (or "#" when there is no mood),
        // feeling text, escaped journal text with newlines turned into <br>, and labels.
        sb.append(String.format(
            "<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>",
            DateUtils.formatDate(journal.getDateOfJournal()),
            dateTimeSpan,
            journal.getMood() == Journal.MOOD_NONE
                ? "#"
                : String.valueOf(journal.getMood()),
            describeFeeling(journal.getMood()),
            TextUtils.htmlEncode(journal.getText()).replace("\n", "<br>"),
            labelsHtml
        ));
      }
    });
    // Fills the template's two placeholders, with the rows and with a fixed 16px padding.
    html = html.replace("[%content%]", sb).replace("[%padding%]", "16px");

    // The asset base URL lets relative references in the template resolve to files in the xls
    // asset folder.
    webView.loadDataWithBaseURL("file:///android_asset/xls/", html, "text/html", "utf-8", null);
  }

  @Override
  public Uri getUri() {
    return exportUri;
  }

  @Override
  public void done(final boolean success) {
    // JsHandler calls this on the WebView's JavaScript thread: the toast and the dismissal are
    // posted to the main thread. Passes 0 on success and 4 on failure to ErrorNotifier. State loss
    // is allowed because the callback may arrive after state has been saved.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ErrorNotifier.showToast(context, success ? 0 : 4);
        dismissAllowingStateLoss();
      }
    });
  }

  /**
   * Fills the feeling format string with the sentiment word for each of the five mood levels; any
   * other level gives the plain "none" string.
   */
  private String describeFeeling(int level) {
    final String feeling;
    switch (level) {
      case Journal.MOOD_V_NEG:
        feeling = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_v_negative));
        break;
      case Journal.MOOD_NEG:
        feeling = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_negative));
        break;
      case Journal.MOOD_NEU:
        feeling = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_neutral));
        break;
      case Journal.MOOD_POS:
        feeling = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_positive));
        break;
      case Journal.MOOD_V_POS:
        feeling = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_v_positive));
        break;
      default:
        feeling = context.getString(R.string.none);
    }
    return feeling;
  }

  private void applyLocale() {
    // Runs only on Nougat or later: it uses the locale field when set, and otherwise the app's
    // default language code.
    if (SystemUtils.isAtLeastNougat()) {
      if (locale != null) {
        LocaleUtils.setLocale(context, locale);
      } else {
        LocaleUtils.setLocale(context, AppPrefs.getDefaultLangCode(context));
      }
    }
  }
}
