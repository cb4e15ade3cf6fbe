/*
 * UI tests of MainActivity's timeline and of NewMoodActivity's quick-mood intents, plus the static
 * helpers that the statistics and journey tests also use. The helpers add journals on chosen days
 * of the current month, pump the main looper while background work finishes, lay a RecyclerView
 * out large enough to bind its rows, and flatten the visible TextView texts of those rows into one
 * list in order. Each test resets the static singletons first, adds its data, and only then builds
 * an activity, so the first load already sees that data.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.custom.TimelineAdapter;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class TimelineTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the day and hour in the current month and zeroes the minute. Seconds and milliseconds
     * keep the current clock values. For example, dayOfThisMonth(4, 20) is the 4th of this month
     * at 20:00.
     */
    static Date dayOfThisMonth(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    /**
     * The offset passed is the default zone's offset at that exact instant, so a date on the far
     * side of a daylight-saving change gets its own offset. The stored journal is returned so the
     * caller can use its id.
     */
    static Journal addJournal(Context context, String text, Date date, int mood) {
        Journal journal = Journal.createNewJournal(text, date, TimeZone.getDefault().getOffset(date.getTime()), mood, 2);
        JournalRepository.getInstance(context).addJournal(journal);
        return journal;
    }

    /**
     * Runs 20 rounds of idling the main looper with 20 ms sleeps, about 0.4 s in total. This gives
     * work on real background threads time to post its results, and the final idle runs whatever
     * the last sleep let through.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView timeline(MainActivity activity) {
        return laidOut((RecyclerView) activity.findViewById(R.id.recyclerView));
    }

    /** The list measured and laid out tall enough to hold all its rows as children. */
    static <T extends View> T laidOut(T list) {
        // The exact 1080 x 4000 px size forces a measure and a layout pass even when no window has
        // laid the view out. The height is large enough that every row a test adds gets bound as a
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Gathers the text of each child row in adapter order. Only rows that are currently bound
     * count, so call laidOut first.
     */
    static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped along with all of
     * its descendants, so hidden placeholders add no text. A TextView counts as a leaf, and its
     * own children are not visited.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void timelineShowsTheMonthByDayNewestFirst() {
        // The journal on day 1 carries the Walk label, so the row's label text should appear.
        Journal older = addJournal(context, "First day", dayOfThisMonth(1, 9), 1);
        Label walk = Label.createNewLabel(3, "Walk");
        LabelManager.getInstance(context).saveLabel(walk);
        JournalLabelDao.getInstance(context).insertJournalLabel(older.getJId(), walk.getLId());
        // Day 4 at 20:00 with mood -2. Days 2 and 3 are left empty so the timeline can show a gap
        // between the two entries.
        addJournal(context, "Fourth day", dayOfThisMonth(4, 20), -2);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A journal from one month earlier must stay out of this month's timeline.
        addJournal(context, "Last month", lastMonth.getTime(), 0);

        // setup() takes the activity through create, start and resume. idle() then lets the
        // background load of the month deliver its rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = timeline(activity);
        List<String> texts = texts(list);

        assertTrue(texts.toString(), texts.indexOf("Fourth day") >= 0);
        // The row for the newer day must come before the row for the older day.
        assertTrue(texts.toString(), texts.indexOf("Fourth day") < texts.indexOf("First day"));
        assertTrue(texts.contains("Walk"));
        assertTrue(texts.contains(context.getString(R.string.feeling, context.getString(R.string.sentiment_v_negative))));
        // The plural text for 2 matches the two empty days, 2 and 3, between the two entries.
        assertTrue(texts.contains(context.getResources().getQuantityString(R.plurals.days_missing, 2, 2)));
        assertTrue(!texts.contains("Last month"));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void emptyMonthShowsTheEmptyState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void quickMoodShortcutStoresAMoodThatTheTimelineShows() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Five dynamic shortcuts are expected to be published by the time the activity has started
        // and idled.
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(5, shortcuts.size());
        Intent veryPositive = null;
        for (ShortcutInfo shortcut : shortcuts) {
            // 999 is the default returned when a shortcut has no ARG_MOOD extra, so only a
            // shortcut with mood 2 is picked.
            if (shortcut.getIntent().getIntExtra("ARG_MOOD", 999) == 2) {
                veryPositive = shortcut.getIntent();
            }
        }

        // Starting the new-mood screen with the shortcut's intent alone is expected to store the
        // mood.
        Robolectric.buildActivity(NewMoodActivity.class, veryPositive).setup();
        idle();

        // The range from epoch 0 to Long.MAX_VALUE covers every stored journal, so exactly one
        // journal proves the shortcut stored a single entry.
        ArrayList<Journal> journals = JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true);
        assertEquals(1, journals.size());
        assertEquals(2, journals.get(0).getMood());
        // The MainActivity built before the shortcut ran must now show the new journal without
        // being rebuilt.
        RecyclerView list = timeline(main.get());
        assertEquals(1, ((TimelineAdapter) list.getAdapter()).hasJournals() ? 1 : 0);
        assertTrue(texts(list).contains(context.getString(R.string.feeling, context.getString(R.string.sentiment_v_positive))));
    }

    @Test
    public void quickMoodWithoutAMoodStoresNothing() {
        // One intent with no ARG_MOOD extra and one with 999 as the mood. Neither may store a
        // journal.
        Robolectric.buildActivity(NewMoodActivity.class, new Intent(context, NewMoodActivity.class)).setup();
        Robolectric.buildActivity(NewMoodActivity.class, new Intent(context, NewMoodActivity.class).putExtra("ARG_MOOD", 999)).setup();
        assertTrue(JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true).isEmpty());
    }
}
