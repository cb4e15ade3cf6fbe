/*
 * Drives MainActivity, OnboardActivity and SurveyActivity under Robolectric and checks what each
 * one starts or stores. The rate prompt is read back as the dialog of the DialogFragment tagged
 * "rate", so a null from ratePrompt means no prompt was shown on that launch. Each rate test
 * relaunches MainActivity to see whether the prompt returns after the answer was saved through
 * AppPrefs.RateState. The survey test follows the intent SurveyActivity starts into
 * NewMoodActivity, then reads the stored journal back from JournalRepository.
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
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;

/**
 * MainActivity's rate prompt and settings menu, and the reminder's mood survey.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PromptTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** MainActivity as the launcher starts it. */
    private MainActivity launch() {
        // Uses the package's launch intent, so the activity gets the intent the home screen would
        // send rather than a bare component intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static AlertDialog ratePrompt(MainActivity activity) {
        idle();
        // A missing fragment gives null instead of throwing, which lets tests assert that no
        // prompt appeared.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void rateOpensTheStorePageAndIsNotAskedAgain() {
        MainActivity activity = launch();
        AlertDialog dialog = ratePrompt(activity);
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.bridaren.mood", store.getDataString());
        assertTrue(AppPrefs.RateState.isRateCalled(context));
        // A fresh MainActivity, not the one above, so the check covers the saved answer being read
        // on a later start.
        assertNull(ratePrompt(launch()));
    }

    @Test
    public void rateIsAskedAgainAfterLaterUntilNeverAndNotOnTheFirstRun() {
        // Removing "first_run" makes the launch start onboarding instead of the journal; the five
        // clicks on button1 step through its pages until it starts MainActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("first_run").commit();
        Intent onboarding = shadowOf(launch()).getNextStartedActivity();
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, onboarding).setup().get();
        for (int page = 0; page < 5; page++) {
            onboard.findViewById(android.R.id.button1).performClick();
            idle();
        }
        Intent journal = shadowOf(onboard).getNextStartedActivity();
        // The MainActivity reached from onboarding must show no prompt, while the next plain
        // launch must show one.
        assertNull(ratePrompt(Robolectric.buildActivity(MainActivity.class, journal).setup().get()));

        AlertDialog dialog = ratePrompt(launch());
        // Neutral ("later") closes the dialog without setting the rate flag, so the following
        // launch asks again; negative ("never") sets the flag just as rating does, and the prompt
        // stays away.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(AppPrefs.RateState.isRateCalled(context));

        dialog = ratePrompt(launch());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(AppPrefs.RateState.isRateCalled(context));
        assertNull(ratePrompt(launch()));
    }

    @Test
    public void menuOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings item must be handled and must start SettingsActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void surveyPickStoresAnEntryWithThatMood() {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        survey.findViewById(R.id.mood_positive).performClick();
        // The pick alone finishes the survey; the entry is stored only once the started
        // NewMoodActivity is set up below.
        assertTrue(survey.isFinishing());

        Intent intent = shadowOf(survey).getNextStartedActivity();
        Robolectric.buildActivity(NewMoodActivity.class, intent).setup();
        // The range runs from the epoch to one minute past now, so the entry just stored falls
        // inside it whatever its exact timestamp; mood_positive must map to mood 1.
        ArrayList<Journal> journals = JournalRepository.getInstance(context)
                .getJournals(new Date(0), new Date(System.currentTimeMillis() + 60000), false);
        assertEquals(1, journals.size());
        assertEquals(1, journals.get(0).getMood());
    }
}
