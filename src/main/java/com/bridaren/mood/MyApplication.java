/*
 * Runs once when the application process starts: it initialises the imported SDKs, passing a
 * Twitter auth config to Fabric.with, refreshes the launcher shortcuts, and reapplies a language before
 * any activity opens.
 */
package com.bridaren.mood;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import io.fabric.sdk.android.Fabric;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.LocaleUtils;
import com.bridaren.mood.util.ShortcutHelper;
import com.twitter.sdk.android.core.TwitterAuthConfig;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.twitter.sdk.android.Twitter(authConfig));

        ShortcutHelper.updateShortcuts(getApplicationContext());

        // The base context is relocalised only when getLangCode yields a non-empty code; otherwise
        // the system locale stays in effect.
        if (!TextUtils.isEmpty(AppPrefs.getLangCode(getBaseContext(), ""))) {
            LocaleUtils.setLocale(getBaseContext(), AppPrefs.getDefaultLangCode(getApplicationContext()));
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }
}
