/*
 * Builds journals for the current month, some tied to labels, then opens the statistics tab of
 * MainActivity and reads the values each card shows. Fixtures come from TimelineTest's journal and
 * date helpers and from CalendarTest's tab and view-text helpers. TestData.reset() in setUp gives
 * each test an empty database. The first test also opens the label picker in the correlation card
 * and checks that the card switches to the chosen label's moods.
 */
package com.bridaren.mood;

import static com.bridaren.mood.CalendarTest.openTab;
import static com.bridaren.mood.CalendarTest.page;
import static com.bridaren.mood.CalendarTest.text;
import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
import static com.bridaren.mood.TimelineTest.laidOut;
import static com.bridaren.mood.TimelineTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.fragment.LabelPickerDialogFragment;
import com.bridaren.mood.fragment.StatisticFragment;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class StatisticsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores a journal through the shared helper and then links it to the label by the journal's
     * and label's ids. The label must already have been saved, or it will have no id to link.
     */
    private Journal addLabelled(Date date, int mood, Label label) {
        Journal journal = addJournal(context, "Entry", date, mood);
        JournalLabelDao.getInstance(context).insertJournalLabel(journal.getJId(), label.getLId());
        return journal;
    }

    /**
     * Full weekday name in the default locale, so the expected text is formatted the same way as
     * the app formats it under the same locale.
     */
    private static String weekday(Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    @Test
    public void statisticsShowTheMonthsValuesAndThePickedLabelsMoods() {
        // Both labels are saved before any journal links to them, because addLabelled needs their
        // ids.
        Label walk = Label.createNewLabel(3, "Walk");
        Label work = Label.createNewLabel(5, "Work");
        LabelManager.getInstance(context).saveLabel(walk);
        LabelManager.getInstance(context).saveLabel(work);
        // Three labelled moods and one unlabelled mood, each on its own day at 09:00: Walk gets
        // moods 2 and 1, Work gets -1, and day 4 has mood 0 with no label.
        addLabelled(dayOfThisMonth(1, 9), 2, walk);
        addLabelled(dayOfThisMonth(2, 9), 1, walk);
        addLabelled(dayOfThisMonth(3, 9), -1, work);
        addJournal(context, "Entry", dayOfThisMonth(4, 9), 0);

        MainActivity activity = openTab(2);
        View stats = page(activity, StatisticFragment.class);

        // The expected figure agrees with each mood from -2 to 2 counting as 0 to 100% in steps of
        // 25: (100 + 75 + 25 + 50) / 4 = 62.5, shown as 62%. The second test's 25% for a single -1
        // fits the same scale.
        assertEquals("62%", text(stats, R.id.chartCounter));
        View monthly = stats.findViewById(R.id.cardViewMonthlyMood);
        assertEquals(View.VISIBLE, monthly.findViewById(R.id.chartLayout).getVisibility());
        // One chart point for each of the four days with an entry.
        assertEquals(4, ((LineChart) monthly.findViewById(R.id.chart1)).getData().getEntryCount());
        ViewGroup cloud = (ViewGroup) stats.findViewById(R.id.cardViewLabelCount).findViewById(R.id.chartLayout);
        // Two children, one for each saved label; the unlabelled journal adds none.
        assertEquals(2, cloud.getChildCount());
        // The first child's count is 2, which is Walk's two tagged days.
        assertEquals("2", text(cloud.getChildAt(0), android.R.id.icon1));
        View best = stats.findViewById(R.id.cardViewBestDay);
        // Day 1 has the highest mood (2), and day 2 (mood 1) is expected as the day that follows
        // it.
        assertEquals(weekday(dayOfThisMonth(1, 9)), text(best, R.id.chartText1));
        assertEquals(context.getString(R.string.best_day_followed_by, weekday(dayOfThisMonth(2, 9))), text(best, R.id.chartText2));

        View labelMood = stats.findViewById(R.id.cardViewCorrelation);
        labelMood.findViewById(R.id.linearLabel).performClick();
        idle();
        // The picker is found by the tag "activity" under which the correlation card shows it.
        // laidOut makes the RecyclerView bind both label rows as children.
        LabelPickerDialogFragment picker = (LabelPickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activity");
        RecyclerView rows = laidOut((RecyclerView) picker.getView().findViewById(R.id.recyclerView));
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // texts() yields two visible strings per row with the label name first, so index i * 2
            // is row i's name. That holds only while each row shows exactly two texts.
            if (texts(rows).get(i * 2).equals("Work")) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();

        // After Work is picked, the card counts Work's single -1 mood as negative and shows no
        // very positive ones.
        assertEquals("Work", text(labelMood, R.id.textViewSpinner));
        assertEquals("1", text(labelMood, R.id.textViewNeg));
        assertEquals("0", text(labelMood, R.id.textViewVPos));
        // Picking a label must leave the month's overall figure unchanged.
        assertEquals("62%", text(stats, R.id.chartCounter));
    }

    @Test
    public void aMonthWithOneUnlabelledNegativeMoodShowsItsHappinessAndEveryOtherEmptyState() {
        // One unlabelled mood of -1 on day 1, and nothing else in the month.
        addJournal(context, "Entry", dayOfThisMonth(1, 9), -1);

        View stats = page(openTab(2), StatisticFragment.class);

        // The overall figure still shows, although every card below it is empty.
        assertEquals("25%", text(stats, R.id.chartCounter));
        for (int card : new int[]{R.id.cardViewMonthlyMood, R.id.cardViewLabelCount,
                R.id.cardViewCorrelation, R.id.cardViewBestDay}) {
            View empty = stats.findViewById(card).findViewById(R.id.chartEmpty);
            // The card's resource entry name is the failure message, so a failing assertion names
            // the card that is not in its empty state.
            assertEquals(context.getResources().getResourceEntryName(card), View.VISIBLE, empty.getVisibility());
            assertTrue(stats.findViewById(card).findViewById(R.id.chartLayout).getVisibility() != View.VISIBLE);
        }
    }
}
