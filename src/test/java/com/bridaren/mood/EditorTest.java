/*
 * Robolectric tests that drive the journal editor and the screens it reaches (the main list's add
 * button, the labels screen, the prediction consent screen and the prediction service) through
 * real clicks, then check what was stored and broadcast. Each test builds activities with the
 * helpers below, acts on views, saves or leaves, and reads results back through journals(),
 * labelIds() and broadcast(). Every test starts from TestData.reset() and a fresh application
 * context set in setUp. Row pickers only see rows that are laid out, so the fixed screen size
 * matters to them. predict() must follow typing, because it is what lets the delayed prediction
 * run and finish.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.service.MoodPredictionService;
import com.bridaren.mood.util.AppPrefs;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Fixes the screen at 360 by 740 dp, so list layouts and the rows that pick() and clickLabelRow()
 * can find stay the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class EditorTest {

    /**
     * Application context, reassigned before every test and shared by the data helpers.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the context is taken, so no test sees data stored by an earlier one.
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private Label label(String name, int icon) {
        // Saves the label through LabelManager and returns it, so tests can compare label ids
        // after a save.
        Label label = Label.createNewLabel(icon, name);
        LabelManager.getInstance(context).saveLabel(label);
        return label;
    }

    private List<Journal> journals() {
        // The range from epoch zero to Long.MAX_VALUE spans every possible date, so this returns
        // all stored journals whatever their day.
        return JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true);
    }

    private EditorActivity editor(Intent intent) {
        // setup() moves the activity through create, start and resume; idling afterwards lets
        // posted work finish before the test reads any view.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        TimelineTest.idle();
        return activity;
    }

    private EditorActivity editorFor(Journal journal) {
        // The ARG_JID extra opens an existing journal. The intents in these tests that lack it
        // produce a new entry on save.
        return editor(new Intent(context, EditorActivity.class).putExtra("ARG_JID", journal.getJId()));
    }

    private static void type(EditorActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
    }

    /** Opens the mood (or label) page of the panel and clicks the row with this title. */
    private static void pick(EditorActivity activity, int tab, int list, String title) {
        // The tab is clicked first so the page holding the list is shown before its rows are
        // searched.
        activity.findViewById(tab).performClick();
        TimelineTest.idle();
        // Only laid-out children are scanned, so a row must fit on the fixed screen; the first row
        // whose title matches exactly is clicked, and a missing one fails the test with an
        // AssertionError.
        RecyclerView recycler = TimelineTest.laidOut((RecyclerView) activity.findViewById(list));
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void pickMood(EditorActivity activity, String title) {
        // Mood rows are found by their displayed string, for example the sentiment_positive text,
        // never by a position.
        pick(activity, R.id.tabEmotionButton, R.id.recyclerViewMood, title);
    }

    private static void pickLabel(EditorActivity activity, String title) {
        pick(activity, R.id.tabActivity, R.id.recyclerViewActivity, title);
    }

    private static void save(EditorActivity activity) {
        // Saving goes through the toolbar menu item, as a user would; the idle that follows lets
        // the save and the editor's finish complete before assertions.
        shadowOf(activity).clickMenuItem(R.id.save);
        TimelineTest.idle();
    }

    /** Lets the typing debounce run, then waits for the prediction's background task. */
    private static void predict() throws Exception {
        // Advancing the main looper clock by one second runs any delayed runnables due within that
        // time, which includes the debounce started by the last setText.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty task queued on the serial executor can only run after every task queued before
        // it, so when get() returns the prediction task is done; the 60 second limit turns a hang
        // into a TimeoutException.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(60, TimeUnit.SECONDS);
        // Runs whatever the finished background task posted back to the main thread, so the
        // predicted mood reaches the editor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Long> labelIds(String jid) {
        List<Long> ids = JournalLabelDao.getInstance(context).queryLabelIds(jid);
        // Sorted in place so assertions compare ids without depending on the order the query
        // returns them in.
        Collections.sort(ids);
        return ids;
    }

    private boolean broadcast(String action, String jid) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // A null jid matches any broadcast with the action, which lets a test assert that no
            // broadcast of a kind was sent at all.
            if (action.equals(intent.getAction()) && (jid == null || jid.equals(intent.getStringExtra("JID")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newEntryFromTheMainButtonIsSavedWithItsDateMoodAndLabels() {
        Label walk = label("Walk", 3);
        Label read = label("Read", 5);
        label("Cook", 7);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TimelineTest.idle();
        // The add button must start the editor; its intent is then used to build the editor, so
        // the new-entry path is the one the user takes.
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        EditorActivity activity = editor(intent);

        type(activity, "Long walk in the park");
        activity.findViewById(R.id.linearDate).performClick();
        TimelineTest.idle();
        Calendar now = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("date");
        // Picks day 2 of the current month and year; confirming the date is expected to open the
        // time picker under the tag "time".
        date.onDayOfMonthSelected(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 2);
        date.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        TimelineTest.idle();
        TimePickerDialog time = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("time");
        ((RadialPickerLayout) time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(18, 30));
        time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        TimelineTest.idle();
        pickMood(activity, context.getString(R.string.sentiment_positive));
        // Picking a mood must leave the soft keyboard hidden.
        assertFalse(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        pickLabel(activity, "Walk");
        pickLabel(activity, "Read");
        save(activity);

        assertTrue(activity.isFinishing());
        List<Journal> journals = journals();
        assertEquals(1, journals.size());
        Journal journal = journals.get(0);
        assertEquals("Long walk in the park", journal.getText());
        assertEquals(1, journal.getMood());
        // A mood picked by hand is expected to be stored with computed-by 2, the same value the
        // autosave test below marks as set by the user.
        assertEquals(2, journal.getMoodComputedBy());
        Calendar saved = Calendar.getInstance();
        saved.setTime(journal.getDateOfJournal());
        assertEquals(2, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
        assertEquals(Arrays.asList(walk.getLId(), read.getLId()), labelIds(journal.getJId()));
        assertTrue(broadcast("INSERT", journal.getJId()));
        // The main activity built before the editor opened must now list the new text without
        // being rebuilt.
        assertTrue(TimelineTest.texts(TimelineTest.timeline(main.get())).contains("Long walk in the park"));
    }

    @Test
    public void reopenedEntryGetsItsNewMoodAndLabelsAndIsBroadcastAsAnUpdate() {
        Label walk = label("Walk", 3);
        Label read = label("Read", 5);
        Label cook = label("Cook", 7);
        // The entry starts with Walk and Read. Picking Read toggles it off and picking Cook adds
        // it, so Walk and Cook are expected.
        Journal journal = TimelineTest.addJournal(context, "Quiet evening", TimelineTest.dayOfThisMonth(3, 20), 0);
        JournalLabelDao.getInstance(context).insertJournalLabel(journal.getJId(), walk.getLId());
        JournalLabelDao.getInstance(context).insertJournalLabel(journal.getJId(), read.getLId());

        EditorActivity activity = editorFor(journal);
        assertEquals("Quiet evening", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        pickMood(activity, context.getString(R.string.sentiment_v_positive));
        pickLabel(activity, "Read");
        pickLabel(activity, "Cook");
        save(activity);

        // Still one journal, so saving a reopened entry updates it rather than inserting a copy,
        // and the broadcast action is UPDATE.
        assertEquals(1, journals().size());
        Journal saved = JournalRepository.getInstance(context).getJournalById(journal.getJId(), true);
        assertEquals("Quiet evening", saved.getText());
        assertEquals(2, saved.getMood());
        assertEquals(Arrays.asList(walk.getLId(), cook.getLId()), labelIds(journal.getJId()));
        assertTrue(broadcast("UPDATE", journal.getJId()));
    }

    @Test
    public void confirmedDiscardLeavesTheDatabaseAsItWas() {
        // The stored mood of -1 and the original text are what must survive the discard.
        Journal journal = TimelineTest.addJournal(context, "Kept as is", TimelineTest.dayOfThisMonth(3, 20), -1);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class).putExtra("ARG_JID", journal.getJId())).setup();
        TimelineTest.idle();
        EditorActivity activity = controller.get();
        type(activity, "Changed my mind");
        pickMood(activity, context.getString(R.string.sentiment_v_positive));

        // Leaving through home with unsaved changes is expected to show a confirmation dialog; its
        // positive button discards them.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TimelineTest.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineTest.idle();
        assertTrue(activity.isFinishing());
        // The rest of the lifecycle is run on purpose, because pausing normally autosaves; this
        // shows that no save happens after a confirmed discard.
        controller.pause().stop().destroy();

        List<Journal> journals = journals();
        assertEquals(1, journals.size());
        assertEquals("Kept as is", journals.get(0).getText());
        assertEquals(-1, journals.get(0).getMood());
        assertFalse(broadcast("UPDATE", null));
    }

    @Test
    public void predictionGivesPositiveAndNegativeMoodsAndKeepsAPickedOne() throws Exception {
        // Prediction is switched on directly through preferences, skipping the consent screen
        // covered by a later test.
        AppPrefs.PredictPrefs.setPredict(context, true);

        EditorActivity happy = editor(new Intent(context, EditorActivity.class));
        type(happy, "What a wonderful, happy day with friends");
        predict();
        save(happy);
        EditorActivity sad = editor(new Intent(context, EditorActivity.class));
        type(sad, "A terrible, awful, sad day");
        predict();
        save(sad);
        EditorActivity picked = editor(new Intent(context, EditorActivity.class));
        // The mood is picked before typing, so the later prediction must not replace it; that
        // entry keeps 0 and the hand-picked marker 2.
        pickMood(picked, context.getString(R.string.sentiment_neutral));
        type(picked, "A terrible, awful, sad day again");
        predict();
        save(picked);

        List<Journal> journals = journals();
        assertEquals(3, journals.size());
        // Entries are told apart by their text, because journals() gives no order guarantee that
        // the test relies on.
        for (Journal journal : journals) {
            if (journal.getText().startsWith("What")) {
                assertTrue(journal.getMood() > 0);
                assertEquals(1, journal.getMoodComputedBy());
            } else if (journal.getText().endsWith("again")) {
                assertEquals(0, journal.getMood());
                assertEquals(2, journal.getMoodComputedBy());
            } else {
                assertTrue(journal.getMood() < 0);
                assertEquals(1, journal.getMoodComputedBy());
            }
        }
    }

    @Test
    public void predictionServiceFillsInEntriesWithoutAMood() throws Exception {
        AppPrefs.PredictPrefs.setPredict(context, true);
        // The social entry carries no mood and is the one the service must fill; the entry added
        // by hand carries mood 1, which must stay untouched.
        Journal unmooded = Journal.createNewSocialJournal("What a wonderful, happy day with friends",
                TimelineTest.dayOfThisMonth(2, 9), 0, Journal.SOCIAL_TWITTER, "1", "me");
        JournalRepository.getInstance(context).addJournal(unmooded);
        Journal picked = TimelineTest.addJournal(context, "A terrible, awful, sad day", TimelineTest.dayOfThisMonth(3, 9), 1);

        // The service is started for one command; its work runs off the main thread, so the test
        // waits for it below.
        Robolectric.buildService(MoodPredictionService.class).create()
                .startCommand(0, 1);
        // Polls every 100 ms for at most 600 rounds (60 seconds) until no unmooded journals
        // remain; a timeout simply ends the loop, and the assertions then fail.
        for (int i = 0; i < 600 && JournalRepository.getInstance(context).getUnmoodedJournals().size() > 0; i++) {
            Thread.sleep(100);
        }
        TimelineTest.idle();

        Journal filled = JournalRepository.getInstance(context).getJournalById(unmooded.getJId(), true);
        assertTrue(filled.getMood() > 0 && filled.getMood() != 999);
        assertEquals(1, filled.getMoodComputedBy());
        assertEquals(1, JournalRepository.getInstance(context).getJournalById(picked.getJId(), true).getMood());
        assertTrue(broadcast("UPDATE", unmooded.getJId()));
    }

    @Test
    public void labelsScreenAddsRenamesReiconsAndDeletesAndTheEditorFollows() {
        Label walk = label("Walk", 3);
        ActivityController<EditorActivity> editorController = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup();
        TimelineTest.idle();
        EditorActivity editor = editorController.get();
        type(editor, "A day");
        pickLabel(editor, "Walk");
        editor.findViewById(R.id.buttonEditLabel).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing here must not autosave, even though text was typed and a label picked.
        editorController.pause();
        assertTrue("opening the labels screen does not autosave", journals().isEmpty());

        LabelActivity labels = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
        assertEquals("Labels", ((Toolbar) labels.findViewById(R.id.toolbar)).getTitle().toString());
        // The add button opens the label dialog; "Swim" with icon 4 is then expected to be found
        // by name and icon.
        labels.findViewById(R.id.fab).performClick();
        labelDialog("Swim", 4);
        Label swim = LabelManager.getInstance(context).findLabel("Swim", 4);
        assertNotNull(swim);

        // Clicking an existing row opens the same dialog for editing; the edit keeps the label id
        // while the name changes to Run and the icon to 6.
        clickLabelRow(labels, "Swim");
        labelDialog("Run", 6);
        Label run = LabelManager.getInstance(context).getLabel(swim.getLId());
        assertEquals("Run", run.getActivityName());
        assertEquals(6, run.getIconId());

        clickLabelRow(labels, "Walk");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TimelineTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineTest.idle();
        assertNull(LabelManager.getInstance(context).getLabel(walk.getLId()));
        int modified = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            modified += "LABEL_MODIFIED".equals(sent.getAction()) ? 1 : 0;
        }
        // Three LABEL_MODIFIED broadcasts are expected: one each for the add, the rename and the
        // delete.
        assertEquals(3, modified);

        editorController.resume();
        TimelineTest.idle();
        // After resuming, the counter reads 0 because Walk, the only label picked in the editor,
        // was deleted.
        assertEquals("0", ((TextView) editor.findViewById(R.id.activityCounter)).getText().toString());
        pickLabel(editor, "Run");
        save(editor);
        assertEquals(Collections.singletonList(run.getLId()), labelIds(journals().get(0).getJId()));
    }

    @Test
    public void predictionScreenFromThePanelTurnsPredictionOnAndTheEditorPredicts() throws Exception {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup();
        TimelineTest.idle();
        EditorActivity editor = controller.get();
        type(editor, "What a wonderful, happy day with friends");
        // Prediction is still off here, so this wait must not set a mood. The mood tab's edit
        // button then opens the consent screen for a result.
        predict();
        editor.findViewById(R.id.tabEmotionButton).performClick();
        editor.findViewById(R.id.buttonEditMood).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        controller.pause();

        MoodPredictionActivity consent = Robolectric.buildActivity(MoodPredictionActivity.class, started.intent).setup().get();
        Button next = (Button) consent.findViewById(android.R.id.button2);
        // The next button stays disabled until the terms box is checked; the second click, after a
        // language is chosen, finishes the screen.
        assertFalse(next.isEnabled());
        ((CheckBox) consent.findViewById(R.id.termsCheck)).setChecked(true);
        next.performClick();
        ((RadioButton) consent.findViewById(R.id.enUK)).setChecked(true);
        next.performClick();
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(AppPrefs.PredictPrefs.isPredict(context));
        // The chosen radio button is stored under predict_lang with the value "enUK".
        assertEquals("enUK", PreferenceManager.getDefaultSharedPreferences(context).getString("predict_lang", null));

        // Delivering the result and resuming lets the editor pick up the new setting; the next
        // prediction then sets a positive mood and hides the edit-mood button.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        predict();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonEditMood).getVisibility());
        save(editor);
        Journal journal = journals().get(0);
        assertTrue(journal.getMood() > 0);
        assertEquals(1, journal.getMoodComputedBy());
    }

    @Test
    public void cancelledPredictionScreenLeavesPredictionOff() {
        MoodPredictionActivity consent = Robolectric.buildActivity(MoodPredictionActivity.class,
                new Intent(context, MoodPredictionActivity.class).putExtra("ARG_SET_PREF", true)).setup().get();
        ((CheckBox) consent.findViewById(R.id.termsCheck)).setChecked(true);
        // Button2 moves past the terms page and button1 cancels; with ARG_SET_PREF set, cancelling
        // must leave prediction off.
        consent.findViewById(android.R.id.button2).performClick();
        consent.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertFalse(AppPrefs.PredictPrefs.isPredict(context));
    }

    @Test
    public void autosaveOnPauseStoresATypedEntryButNotAClearedOne() {
        ActivityController<EditorActivity> typed = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup();
        type(typed.get(), "Saved when I leave");
        // Pausing with text typed autosaves the entry.
        typed.pause();
        ActivityController<EditorActivity> cleared = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup();
        type(cleared.get(), "Gone");
        // Clearing the text hides the save item, and pausing then stores nothing, so exactly one
        // journal is expected.
        type(cleared.get(), "");
        assertFalse(shadowOf(cleared.get()).getOptionsMenu().findItem(R.id.save).isVisible());
        cleared.pause();

        List<Journal> journals = journals();
        assertEquals(1, journals.size());
        assertEquals("Saved when I leave", journals.get(0).getText());
        // no mood picked: stored as neutral, set by the user
        assertEquals(0, journals.get(0).getMood());
        assertEquals(2, journals.get(0).getMoodComputedBy());
    }

    @Test
    public void counterFollowsWordBoundariesAndEachCharacterInACjkLocale() {
        EditorActivity activity = editor(new Intent(context, EditorActivity.class));
        EditText text = (EditText) activity.findViewById(R.id.editText);
        TextView counter = (TextView) activity.findViewById(R.id.textViewCounter);
        text.setText("Hello world");
        // Right after setText the counter still reads zero.
        assertEquals("0 words, 0 characters", counter.getText().toString());
        text.append(" ");
        // After the trailing space it counts 2 words and 12 characters: the 11 characters of
        // "Hello world" plus the space.
        assertEquals("2 words, 12 characters", counter.getText().toString());

        // The default locale is changed before the editor is built; the finally block sets it back
        // to US so later tests do not run in Japanese.
        Locale.setDefault(Locale.JAPAN);
        try {
            EditorActivity japanese = editor(new Intent(context, EditorActivity.class));
            ((EditText) japanese.findViewById(R.id.editText)).setText("今日は晴れ");
            // Five characters with no spaces count as one word in this locale.
            assertEquals("1 word, 5 characters",
                    ((TextView) japanese.findViewById(R.id.textViewCounter)).getText().toString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void socialEntryKeepsItsTextWhenItsMoodChanges() {
        Journal social = Journal.createNewSocialJournal("Posted elsewhere", TimelineTest.dayOfThisMonth(2, 9), 0,
                Journal.SOCIAL_TWITTER, "7", "me");
        JournalRepository.getInstance(context).addJournal(social);
        EditorActivity activity = editorFor(social);
        EditText text = (EditText) activity.findViewById(R.id.editText);
        // The text and date of a social entry are disabled, yet setText still changes the field
        // programmatically; the save must ignore that text and keep only the new mood.
        assertFalse(text.isEnabled());
        assertFalse(activity.findViewById(R.id.linearDate).isEnabled());
        text.setText("Rewritten");
        pickMood(activity, context.getString(R.string.sentiment_negative));
        save(activity);

        Journal saved = JournalRepository.getInstance(context).getJournalById(social.getJId(), true);
        assertEquals("Posted elsewhere", saved.getText());
        assertEquals(-1, saved.getMood());
    }

    private static void clickLabelRow(LabelActivity activity, String name) {
        // Like pick(), only laid-out rows are searched; the click goes through performItemClick
        // with the row's position and id, so the list's item listener runs.
        ListView list = TimelineTest.laidOut((ListView) activity.findViewById(R.id.list));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                TimelineTest.idle();
                return;
            }
        }
        throw new AssertionError("no label " + name);
    }

    /** Fills the open label dialog with a name and the icon a<icon>, then saves. */
    private static void labelDialog(String name, int icon) {
        TimelineTest.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nameText = (EditText) dialog.findViewById(R.id.labelName);
        nameText.setText(name);
        GridView grid = (GridView) dialog.findViewById(R.id.iconGrid);
        // Grid positions start at 0, so icon 4 checks position 3.
        grid.setItemChecked(icon - 1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineTest.idle();
    }
}
