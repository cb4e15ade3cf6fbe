/*
 * Dialog that loads the login service page in a WebView and turns its callback response into a
 * result for the target fragment. When a finished page passes isCallbackUrl, the body text is read
 * with evaluateJavascript, unquoted by decodeScriptResult and handed to JavaScriptBridge.read.
 * read parses the JSON and calls onLoginSucceeded only when all four fields are non-empty, and
 * onLoginFailed otherwise. A load error calls onLoginAborted instead. Each of these paths
 * dismisses the dialog, and callbacks reach the target fragment only if it implements
 * LoginDialogListener.
 */
package com.bridaren.mood.fragment.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridaren.mood.R;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.LocaleUtils;
import com.bridaren.mood.util.SystemUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JourneyLoginDialogFragment extends DialogFragment {
    /**
     * The tag is longer than the Log limit checked by lint, which is why read suppresses
     * LongLogTag.
     */
    private final String tag = "JourneyLoginDialogFragment";
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;
    private Locale locale;

    public interface LoginDialogListener {
        /**
         * Receives the id, uid, email and api_token fields of the callback JSON, in that order,
         * each non-empty.
         */
        void onLoginSucceeded(String id1, String id2, String email, String apiToken);

        /**
         * Called when the WebView reports a load error.
         */
        void onLoginAborted();

        /**
         * Called when the callback body is not valid JSON or any of the four fields is missing or
         * empty.
         */
        void onLoginFailed();
    }

    /**
     * The target fragment is what getTargetFragment returns in every result path; the request code
     * 0 is not read here.
     */
    public static JourneyLoginDialogFragment newInstance(Fragment targetFragment) {
        JourneyLoginDialogFragment instance = new JourneyLoginDialogFragment();
        instance.setTargetFragment(targetFragment, 0);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the dimension, screen size and locale helpers used later.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the stored locale on Nougat and later; applyLocale does nothing on older
        // versions.
        applyLocale();
    }

    @Override
    public void onPause() {
        super.onPause();
        applyLocale();
    }

    @Override
    public void onStart() {
        super.onStart();
        // set dialog size
        int height = Math.min(DimensionUtil.dpToPx(context, 600), SystemUtils.getScreenSize(context).y / 2);

        // The height is the smaller of 600dp and half the screen height; for example, a
        // 1920px-tall screen at density 3 gives min(1800, 960) = 960px. Sizing is done in onStart,
        // and the null checks cover a fragment that has no dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_journey_login, container);

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        webView = (WebView) root.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.parseColor("#ececec"));
        // The evaluateJavascript call in onPageFinished needs JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // With overview mode and a wide viewport together, the page is zoomed out to fit the
        // dialog width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Replaces the WebView's default user agent for every request from this view.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

        // The bridge is called directly from Java in onPageFinished with the decoded body text.
        final JavaScriptBridge bridge = new JavaScriptBridge();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Checked on every finished page, including redirects, so only the callback page
                // is read.
                if (isCallbackUrl(url)) {
                    // api callback returns the plain text JSON
                    view.evaluateJavascript("document.body.innerText", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript hands back a JSON-encoded value: a body of
                            // {"id":"7"} arrives as the quoted string "{\"id\":\"7\"}", which
                            // decodeScriptResult unwraps.
                            bridge.read(decodeScriptResult(value));
                        }
                    });
                }
                // Hidden after every finished page, whether or not it is the callback.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // dismissAllowingStateLoss does not throw if the error arrives after the host has
                // saved its state.
                dismissAllowingStateLoss();

                // The listener is notified after the dismiss has been requested.
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null && targetFragment instanceof LoginDialogListener) {
                    ((LoginDialogListener) targetFragment).onLoginAborted();
                }
            }
        });

        // This only starts the flow; a result is produced only when a later page passes
        // isCallbackUrl.
        webView.loadUrl("https://login-service.example/api/v1?client_id=YOUR_CLIENT_ID");
        return root;
    }

    /**
     * The host must match case-insensitively and the path must start with /api/v1/callback; for
     * example, /api/v1/callback?x=1 matches, but the starting path /api/v1 does not.
     */
    private static boolean isCallbackUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "login-service.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/api/v1/callback");
    }

    /**
     * Returns the decoded string, or "" for null, malformed or non-string results such as the
     * literal null. new JSONObject("") then throws in read, so onLoginFailed is reported.
     */
    private static String decodeScriptResult(String value) {
        if (value == null) {
            return "";
        }
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Uses the locale field if one is set, otherwise the app's default language code.
     */
    private void applyLocale() {
        if (SystemUtils.isAtLeastNougat()) {
            if (locale != null) {
                LocaleUtils.setLocale(context, locale);
            } else {
                LocaleUtils.setLocale(context, AppPrefs.getDefaultLangCode(context));
            }
        }
    }

    /**
     * Its method is annotated for JavaScript exposure; here it is called from Java in the
     * evaluateJavascript callback.
     */
    public class JavaScriptBridge {

        @JavascriptInterface
        @SuppressLint("LongLogTag")
        public void read(String json) {
            Log.d(tag, "JSON received");
            boolean success = false;
            try {
                JSONObject response = new JSONObject(json);
                // optString returns "" for absent keys, so the isEmpty checks below reject missing
                // fields as well as blank ones.
                String id1 = response.optString("id");
                String id2 = response.optString("uid");
                String email = response.optString("email");
                String apiToken = response.optString("api_token");
                if (!TextUtils.isEmpty(id1) && !TextUtils.isEmpty(id2) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(apiToken)) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null && targetFragment instanceof LoginDialogListener) {
                        ((LoginDialogListener) targetFragment).onLoginSucceeded(id1, id2, email, apiToken);
                        // success becomes true only after the listener has received the
                        // credentials; in every other case the failure path below runs.
                        success = true;
                    }
                }
            } catch (JSONException e) {
                // A parse error leaves success false, so it is reported as onLoginFailed.
                e.printStackTrace();
            }
            if (!success) {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null && targetFragment instanceof LoginDialogListener) {
                    ((LoginDialogListener) targetFragment).onLoginFailed();
                }
            }
            // The dialog is dismissed on both success and failure.
            dismissAllowingStateLoss();
        }
    }
}
