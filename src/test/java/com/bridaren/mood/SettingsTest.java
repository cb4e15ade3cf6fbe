/*
 * Opens SettingsActivity the way MainActivity's menu does, for a result, and checks that changing
 * its preferences shows up elsewhere: the time format in MainActivity's timeline, the language in
 * the month title once the result returns, and the reminders switch in AlarmManager. Preferences
 * are reached through the PreferenceFragmentCompat in R.id.settings_fragment, and clicks on
 * entries are checked by the activity each one starts. The last tests cover the import-only
 * variant of the screen, the consent step before prediction turns on, and which entries a pro
 * purchase enables. Journal and timeline helpers are borrowed from TimelineTest.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
import static com.bridaren.mood.TimelineTest.laidOut;
import static com.bridaren.mood.TimelineTest.texts;
import static com.bridaren.mood.TimelineTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.CheckBox;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.bridaren.mood.billing.Purchase;
import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.store.ProUnlock;
import com.bridaren.mood.util.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The settings screen as opened from MainActivity's menu: its entries reach the timeline, the
 * app's locale and the reminders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SettingsTest {

    private Context context;
    /**
     * The default locale when the test starts, put back in tearDown so a language change made
     * during one test cannot carry into later ones.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.settings);
        // MainActivity starts settings for a result, so the intent is taken from the for-result
        // record and settings is built from it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void timeFormatReachesTheTimeline() {
        addJournal(context, "Evening", dayOfThisMonth(1, 20), 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Before the change, the entry's time is not shown as "20:00"; after value "2", whose
        // summary reads "24 hour", the same open MainActivity must show it, with no relaunch.
        assertFalse(texts(timeline(main)).contains("20:00"));

        SettingsActivity settings = openSettings(main);
        ListPreference timeFormat = (ListPreference) fragment(settings).findPreference("time_format");
        timeFormat.setValue("2");
        idle();
        assertEquals("24 hour", timeFormat.getSummary().toString());
        assertTrue(texts(timeline(main)).contains("20:00"));
    }

    @Test
    public void languageIsAppliedToTheMonthNames() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ((ListPreference) fragment(settings).findPreference("lang_code")).setValue("de");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        // "LLLL" is the stand-alone month name, so the expected title is this month's German name
        // followed by the year, and the title must match it exactly.
        String german = new SimpleDateFormat("LLLL yyyy", Locale.GERMAN).format(Calendar.getInstance().getTime());
        // Read through the controller, which holds the activity the result was delivered to.
        assertEquals(german, controller.get().getTitle().toString());
    }

    @Test
    public void remindersSwitchArmsAndCancelsTheAlarms() {
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(7, 0));
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(21, 30));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        Preference reminders = fragment(settings).findPreference("reminder_2");

        // The first click turns reminders on and must arm both stored times, and the time entry's
        // summary then starts with the earliest, "7:00"; a second click turns them off and cancels
        // every alarm.
        reminders.performClick();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertTrue(fragment(settings).findPreference("reminder_time_2").getSummary().toString().startsWith("7:00"));
        reminders.performClick();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    /** The alpha of the entry's title colour as the settings list shows it. */
    private static int titleAlpha(SettingsActivity settings, String key) {
        // Only rows the RecyclerView has laid out are searched, so an entry outside them throws
        // AssertionError as not shown even if the preference exists.
        RecyclerView list = laidOut(fragment(settings).getListView());
        CharSequence title = fragment(settings).findPreference(key).getTitle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            // Rows are matched by their title text; a row without an android.R.id.title view is
            // skipped.
            if (view != null && title.equals(view.getText())) {
                return Color.alpha(view.getCurrentTextColor());
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Clicks the entry and returns the intent it starts, which must open the given screen. */
    private static Intent click(SettingsActivity settings, String key, Class<?> screen) {
        fragment(settings).findPreference(key).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // The key is the assertion message, so a failure names the entry that opened the wrong
        // screen.
        assertEquals(key, screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void entriesOpenTheirScreensAndPredictionTurnsOnOnceAccepted() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "activities", LabelActivity.class);
        // About reuses OnboardActivity and marks the launch with an "OnboardActivity" extra; the
        // three account entries share LoginActivity, and each sets its own ARG_SHOW flag.
        assertTrue(click(settings, "about", OnboardActivity.class).hasExtra("OnboardActivity"));
        click(settings, "upgrade", UpgradeActivity.class);
        assertTrue(click(settings, "backup", LoginActivity.class).getBooleanExtra(LoginActivity.ARG_SHOW_GOOGLE, false));
        assertTrue(click(settings, "facebook", LoginActivity.class).getBooleanExtra(LoginActivity.ARG_SHOW_FACEBOOK, false));
        assertTrue(click(settings, "journey", LoginActivity.class).getBooleanExtra(LoginActivity.ARG_SHOW_JOURNEY, false));
        fragment(settings).findPreference("help").performClick();
        Intent tab = shadowOf(settings).getNextStartedActivity();
        // Help opens a web page through ACTION_VIEW instead of an app screen.
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://help.acme.example", tab.getDataString());

        // Clicking predict first opens MoodPredictionActivity and leaves the box unchecked; only
        // the consent result handed back through receiveResult turns it on.
        Intent consentRequest = click(settings, "predict", MoodPredictionActivity.class);
        CheckBoxPreference predict = (CheckBoxPreference) fragment(settings).findPreference("predict");
        assertFalse(predict.isChecked());
        MoodPredictionActivity consent = Robolectric.buildActivity(MoodPredictionActivity.class, consentRequest).setup().get();
        ((CheckBox) consent.findViewById(R.id.termsCheck)).setChecked(true);
        consent.findViewById(android.R.id.button2).performClick();
        consent.findViewById(android.R.id.button2).performClick();
        shadowOf(settings).receiveResult(consentRequest, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        assertTrue(predict.isChecked());
        assertTrue(AppPrefs.PredictPrefs.isPredict(context));
    }

    @Test
    public void importScreenHoldsOnlyTheSocialEntriesAndAPurchaseEnablesTheProEntries() {
        // The "import_only" extra builds a reduced screen without time_format, where twitter is
        // present but disabled.
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("import_only", true);
        SettingsActivity importOnly = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertNull(fragment(importOnly).findPreference("time_format"));
        assertFalse(fragment(importOnly).findPreference("twitter").isEnabled());

        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Without a purchase, upgrade is shown and xls, twitter and instagram are disabled.
        assertTrue(fragment(settings).findPreference("upgrade").isVisible());
        for (String key : new String[]{"xls", "twitter", "instagram"}) {
            assertFalse(key, fragment(settings).findPreference(key).isEnabled());
        }
        // disabled rows without pro and without a PIN read dimmer than enabled ones
        assertTrue(titleAlpha(settings, "xls") < titleAlpha(settings, "backup"));
        assertTrue(titleAlpha(settings, "fingerprint") < titleAlpha(settings, "reminder_2"));
        // After ProUnlock.activatePurchase, a newly opened settings screen must hide upgrade and
        // enable the pro entries; twitter and instagram then open LoginActivity with their own
        // flags.
        ProUnlock.activatePurchase(context, new Purchase("com.bridaren.mood.pro2016", 0));
        settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(fragment(settings).findPreference("upgrade").isVisible());
        assertTrue(fragment(settings).findPreference("xls").isEnabled());
        assertTrue(click(settings, "twitter", LoginActivity.class).getBooleanExtra(LoginActivity.ARG_SHOW_TWITTER, false));
        assertTrue(click(settings, "instagram", LoginActivity.class).getBooleanExtra(LoginActivity.ARG_SHOW_INSTAGRAM, false));
    }
}
