/*
 * Tests the first-run flow. setUp removes the "first_run" preference, so MainActivity hands over
 * to OnboardActivity, and next() walks its pages by pressing the view with id button1. The tests
 * cover the language spinner on the first page, which restarts onboarding in the chosen locale,
 * and the import and prediction pages. They also cover the last page's exit to the timeline and
 * the shorter run opened with the "OnboardActivity" extra set to false.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.Spinner;

import com.bridaren.mood.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class OnboardTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        // a new install
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("first_run").commit();
    }

    private static OnboardActivity onboard(Intent intent) {
        OnboardActivity activity = Robolectric.buildActivity(OnboardActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void next(OnboardActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            // Each press advances one page; as the tests below show, five presses from the first
            // page finish onboarding.
            activity.findViewById(android.R.id.button1).performClick();
            idle();
        }
    }

    @Test
    public void newInstallOpensOnboarding() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With first_run gone, MainActivity finishes at once and starts onboarding.
        assertTrue(main.isFinishing());
        assertEquals(OnboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingAnotherLanguageRestartsInThatLocale() {
        OnboardActivity activity = onboard(new Intent(context, OnboardActivity.class));
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // The spinner position is taken from lang_values, so the test does not depend on where
        // "de" sits in the list; the adapter shows "Deutsch" at that position.
        int de = Arrays.asList(context.getResources().getStringArray(R.array.lang_values)).indexOf("de");
        assertEquals("Deutsch", spinner.getAdapter().getItem(de));
        assertFalse(activity.isFinishing());

        spinner.setSelection(de);
        idle();

        assertEquals("de", AppPrefs.getDefaultLangCode(context));
        // Choosing a new language saves it and finishes the activity, which starts a fresh
        // OnboardActivity.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardActivity.class.getName(), restart.getComponent().getClassName());
        OnboardActivity restarted = onboard(restart);
        // The restarted copy does not restart again, and its spinner keeps the chosen position.
        assertFalse(restarted.isFinishing());
        assertEquals(de, ((Spinner) restarted.findViewById(R.id.spinner)).getSelectedItemPosition());

        next(restarted, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "LLLL" is the stand-alone month name, so after onboarding the timeline title is the
        // current month and year written in German.
        assertEquals(new SimpleDateFormat("LLLL yyyy", Locale.GERMAN).format(new Date()), main.getTitle().toString());
    }

    @Test
    public void lastPageLeadsToTheTimelineAndTheNextStartGoesStraightThere() {
        OnboardActivity activity = onboard(new Intent(context, OnboardActivity.class));
        // Four presses stay within onboarding; the fifth ends it.
        next(activity, 4);
        assertFalse(activity.isFinishing());
        next(activity, 1);

        assertTrue(activity.isFinishing());
        // Finishing clears the first-run state, so the next MainActivity neither finishes nor
        // starts anything.
        assertFalse(AppPrefs.FirstRunPrefs.isFirstRun(context));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void importAndPredictionGoThroughTheirScreens() {
        ActivityController<OnboardActivity> controller = Robolectric.buildActivity(OnboardActivity.class).setup();
        OnboardActivity activity = controller.get();
        next(activity, 1);
        // The second page's login button opens Settings limited to import through the import_only
        // extra.
        activity.findViewById(R.id.buttonLogin).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("import_only", false));

        next(activity, 1);
        SwitchCompat predict = (SwitchCompat) activity.findViewById(R.id.switchCompat);
        // Turning the switch on does not set it: the switch stays off and the prediction screen is
        // started with ARG_SET_PREF instead.
        predict.performClick();
        assertFalse(predict.isChecked());
        assertFalse(AppPrefs.PredictPrefs.isPredict(context));
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoodPredictionActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.hasExtra("ARG_SET_PREF"));

        // consent given there: back on the page the switch shows it, and turning it off needs none
        AppPrefs.PredictPrefs.setPredict(context, true);
        // Pausing and resuming makes the page read the preference again, so the switch now shows
        // on.
        controller.pause().resume();
        idle();
        assertTrue(predict.isChecked());
        predict.performClick();
        // Turning it off clears the preference directly and starts nothing.
        assertFalse(AppPrefs.PredictPrefs.isPredict(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openedFromAboutItOffersNoFirstRunOptionsAndReturnsToTheCaller() {
        AppPrefs.FirstRunPrefs.markFirstRunDone(context);
        // With the extra false, the first page has no spinner and the second has no login button;
        // five presses then finish without starting another activity.
        OnboardActivity activity = onboard(new Intent(context, OnboardActivity.class).putExtra("OnboardActivity", false));
        assertNull(activity.findViewById(R.id.spinner));
        next(activity, 1);
        assertNull(activity.findViewById(R.id.buttonLogin));

        next(activity, 4);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
