/*
 * Drives the entry viewer dialog end to end under Robolectric. Each test stores journals through
 * the repositories, starts MainActivity, and taps the timeline row that holds the entry's text. It
 * then inspects the dialog that opens under the fragment tag "view". The first test checks the
 * fields of a plain entry with one label, then takes the delete menu item through its confirmation
 * twice: once cancelled, once accepted. The second stores an imported post with the HashedPrefs
 * flag set and checks the hidden rows and the link its overflow item opens.
 */
package com.bridaren.mood;

import static com.bridaren.mood.CalendarTest.text;
import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
import static com.bridaren.mood.TimelineTest.texts;
import static com.bridaren.mood.TimelineTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.fragment.EntryViewDialog;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.HashedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class EntryViewTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Taps the timeline row that shows the text and returns the viewer it opens.
     */
    private static View openFromTimeline(MainActivity activity, String text) {
        // Every row whose text views contain the text is clicked, so two rows with the same text
        // would both be tapped; the dialog is looked up by its tag only after idle().
        RecyclerView list = timeline(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textsIn(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
        EntryViewDialog viewer = (EntryViewDialog) activity.getSupportFragmentManager().findFragmentByTag("view");
        // getRootView climbs from the toolbar to the top of the dialog's window, so callers can
        // reach any view of the dialog from the returned view, the toolbar included.
        return viewer.getDialog().findViewById(R.id.toolbar).getRootView();
    }

    /**
     * Collects the strings of every TextView under the view, depth first. A view that is neither a
     * TextView nor a ViewGroup adds nothing. A TextView subclass such as Button counts as text.
     */
    private static List<String> textsIn(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsIn(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Opens the confirmation from the toolbar's delete item, then presses the given button on the
     * AlertDialog kept under tag "alert". idle() runs after each step, before the dialog is looked
     * up and before the caller checks the store.
     */
    private static void delete(MainActivity activity, View viewer, int button) {
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        ConfirmDialogFragment confirm = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void viewerShowsTheEntryAndDeletesItOnlyOnceConfirmed() {
        Date date = dayOfThisMonth(1, 9);
        // The stored offset is the device zone's offset at that date plus 2 × 3600000 ms, that is
        // 7,200,000 ms. The entry therefore sits two hours ahead of the device, and its time line
        // ends in "(+2)".
        Journal journal = Journal.createNewJournal("Walked to the sea", date,
                TimeZone.getDefault().getOffset(date.getTime()) + 2 * 3600000, 1, 2);
        JournalRepository.getInstance(context).addJournal(journal);
        Label walk = Label.createNewLabel(3, "Walk");
        LabelManager.getInstance(context).saveLabel(walk);
        // Links the label to the entry so the viewer's flow layout has a "Walk" text to show.
        JournalLabelDao.getInstance(context).insertJournalLabel(journal.getJId(), walk.getLId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        View viewer = openFromTimeline(activity, "Walked to the sea");

        assertEquals(DateUtils.formatDate(date), text(viewer, android.R.id.title));
        assertTrue(text(viewer, R.id.textViewTime).endsWith("(+2)"));
        assertEquals("Walked to the sea", text(viewer, android.R.id.text1));
        assertEquals(context.getString(R.string.feeling, context.getString(R.string.sentiment_positive)), text(viewer, R.id.textViewSentiment));
        assertTrue(textsIn(viewer.findViewById(R.id.flowLayout)).contains("Walk"));
        // A plain entry hides the overflow item and the social row; with no saveFlag call in this
        // test, the banner container stays visible.
        assertFalse(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.more).isVisible());
        assertEquals(View.GONE, viewer.findViewById(R.id.linearSocial).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.adViewContainer).getVisibility());

        // Cancelling leaves the stored entry in place.
        delete(activity, viewer, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(JournalRepository.getInstance(context).getJournalById(journal.getJId(), false));

        // Accepting removes the entry, its label links and its timeline row, and a toast is shown.
        delete(activity, viewer, DialogInterface.BUTTON_POSITIVE);
        assertNull(JournalRepository.getInstance(context).getJournalById(journal.getJId(), false));
        assertTrue(JournalLabelDao.getInstance(context).queryLabelIds(journal.getJId()).isEmpty());
        assertFalse(texts(timeline(activity)).contains("Walked to the sea"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void importedPostOpensItsLinkAndProHidesTheBanner() {
        // Sets the flag that makes the viewer below hide its banner container.
        HashedPrefs.saveFlag(context, true);
        Date date = dayOfThisMonth(2, 9);
        // An imported entry: the last two arguments reappear in the address the overflow item
        // opens, "someone" first and then "42" in its path.
        Journal tweet = Journal.createNewSocialJournal("A tweet", date, TimeZone.getDefault().getOffset(date.getTime()), 5, "42", "someone");
        JournalRepository.getInstance(context).addJournal(tweet);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        View viewer = openFromTimeline(activity, "A tweet");

        assertEquals(View.GONE, viewer.findViewById(R.id.linearMood).getVisibility());
        assertEquals(context.getString(R.string.twitter), text(viewer, R.id.textViewSocial));
        assertEquals(View.GONE, viewer.findViewById(R.id.adViewContainer).getVisibility());
        Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.more).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.more, 0);
        assertEquals("https://twitter.com/someone/status/42", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
