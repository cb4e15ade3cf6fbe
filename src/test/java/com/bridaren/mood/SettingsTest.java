package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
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
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.util.HashedPrefs;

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
        String german = new SimpleDateFormat("LLLL yyyy", Locale.GERMAN).format(Calendar.getInstance().getTime());
        assertEquals(german, controller.get().getTitle().toString());
    }

    @Test
    public void remindersSwitchArmsAndCancelsTheAlarms() {
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(7, 0));
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(21, 30));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        Preference reminders = fragment(settings).findPreference("reminder_2");

        reminders.performClick();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertTrue(fragment(settings).findPreference("reminder_time_2").getSummary().toString().startsWith("7:00"));
        reminders.performClick();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void importScreenHoldsOnlyTheSocialEntriesAndUpgradeHidesWhenPro() {
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("import_only", true);
        SettingsActivity importOnly = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertNull(fragment(importOnly).findPreference("time_format"));
        assertFalse(fragment(importOnly).findPreference("twitter").isEnabled());

        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(fragment(settings).findPreference("upgrade").isVisible());
        HashedPrefs.saveFlag(context, true);
        settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(fragment(settings).findPreference("upgrade").isVisible());
    }
}
