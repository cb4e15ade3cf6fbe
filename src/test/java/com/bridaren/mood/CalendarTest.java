/*
 * Robolectric tests of MainActivity's calendar tab. They seed journals through TimelineTest's
 * helpers, open tab 1, read the coloured dot that MaterialCalendarView draws on each day by
 * reflection, and check the per-mood counts on the calendar page and the percentage on the
 * statistics page, both before and after moving to the previous month. Every test starts from
 * TestData.reset(). The static helpers openTab, page and text are package-visible, so other tests
 * can use them.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
import static com.bridaren.mood.TimelineTest.texts;
import static com.bridaren.mood.TimelineTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.bridaren.mood.fragment.CalendarFragment;
import com.bridaren.mood.fragment.StatisticFragment;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed 360 by 740 dp screen gives every run the same layout for the pager and the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class CalendarTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new MainActivity through create, start and resume each time, so preferences changed
     * since the last call are read again. It then moves the pager and idles so the chosen page has
     * loaded before the caller reads its views.
     */
    static MainActivity openTab(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        return activity;
    }

    /**
     * The view of the pager's page of that class (the statistics reuse the calendar's count ids).
     */
    static View page(MainActivity activity, Class<?> fragmentClass) {
        // getFragments lists only fragments the manager has added, so a page the pager has not
        // created yet is not found. The first fragment of the class wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Fails the test when no fragment of that class is attached.
        throw new AssertionError(fragmentClass.getSimpleName() + " not shown");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The colour of each day's dot in the calendar's pages.
     */
    private static Map<CalendarDay, Integer> dots(View view) throws Exception {
        // Walks the view tree recursively. A CheckedTextView whose text is Spanned counts as a day
        // cell, and each DotSpan on it adds the cell's date with the span's private color field.
        // Days without a dot are left out of the map.
        Map<CalendarDay, Integer> dots = new HashMap<>();
        if (view instanceof CheckedTextView && ((CheckedTextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((CheckedTextView) view).getText();
            for (DotSpan span : text.getSpans(0, text.length(), DotSpan.class)) {
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                Field color = DotSpan.class.getDeclaredField("color");
                color.setAccessible(true);
                // The day is the key, so a later span on the same cell overwrites an earlier one.
                dots.put((CalendarDay) getDate.invoke(view), color.getInt(span));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dots.putAll(dots(((ViewGroup) view).getChildAt(i)));
            }
        }
        return dots;
    }

    @Test
    public void calendarShowsDotsAndTotalsAndItsMonthSwipeMovesTimelineAndStatistics() throws Exception {
        // This month gets day 2 at mood -2, day 3 with two entries at +1, and day 4 at 999. The
        // previous month gets two entries on its day 5, at 0 and +2.
        addJournal(context, "Bad day", dayOfThisMonth(2, 9), -2);
        addJournal(context, "Good morning", dayOfThisMonth(3, 9), 1);
        addJournal(context, "Good evening", dayOfThisMonth(3, 20), 1);
        addJournal(context, "No mood", dayOfThisMonth(4, 9), 999);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 5);
        addJournal(context, "Last month", lastMonth.getTime(), 0);
        addJournal(context, "Last month again", lastMonth.getTime(), 2);

        MainActivity activity = openTab(1);
        MaterialCalendarView calendarView = (MaterialCalendarView) activity.findViewById(R.id.calendarView);
        Map<CalendarDay, Integer> dots = dots(calendarView);
        // Day 3's two entries give one positive dot. The mood-999 day gets grey_300 instead of a
        // mood colour.
        assertEquals(context.getResources().getColor(R.color.v_neg), (int) dots.get(CalendarDay.from(dayOfThisMonth(2, 9))));
        assertEquals(context.getResources().getColor(R.color.pos), (int) dots.get(CalendarDay.from(dayOfThisMonth(3, 9))));
        assertEquals(context.getResources().getColor(R.color.grey_300), (int) dots.get(CalendarDay.from(dayOfThisMonth(4, 9))));
        // Only three days in the walked views have a dot, so last month's day 5 adds none while
        // this month is shown.
        assertEquals(3, dots.size());
        View calendarPage = page(activity, CalendarFragment.class);
        // The counts are numbers of entries, not of days: one very negative and the two positive
        // entries of day 3.
        assertEquals("1", text(calendarPage, R.id.textViewVNeg));
        assertEquals("2", text(calendarPage, R.id.textViewPos));
        assertEquals("0", text(calendarPage, R.id.textViewNeu));
        // The numbers fit the average mood mapped from -2..2 onto 0..100%, with the 999 entry left
        // out: (-2+1+1)/3 = 0 gives 50%.
        assertEquals("50%", text(page(activity, StatisticFragment.class), R.id.chartCounter));

        // idle lets the month change reach the selected date, counts, timeline and statistics
        // before the checks.
        calendarView.goToPrevious();
        idle();

        assertEquals(lastMonth.get(Calendar.MONTH), activity.getSelectedDate().get(Calendar.MONTH));
        // Last month's mood 0 counts as neutral and its +2 as very positive, so the positive count
        // drops to 0.
        assertEquals("1", text(calendarPage, R.id.textViewNeu));
        assertEquals("0", text(calendarPage, R.id.textViewPos));
        // A day of moods 0 and +2 is drawn in the positive colour, not the very positive one.
        assertEquals(context.getResources().getColor(R.color.pos), (int) dots(calendarView).get(CalendarDay.from(lastMonth)));
        assertTrue(texts(timeline(activity)).contains("Last month"));
        assertFalse(texts(timeline(activity)).contains("Bad day"));
        // Same mapping: the average (0+2)/2 = 1 gives (1+2)/4 = 75%.
        assertEquals("75%", text(page(activity, StatisticFragment.class), R.id.chartCounter));
    }

    @Test
    public void entriesAtTheEdgesOfAMonthShowInThatMonthOnly() throws Exception {
        Calendar midnight = Calendar.getInstance();
        // This overload of set leaves milliseconds untouched, which is why the next line clears
        // them so the time is exactly the month's first instant.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), 1, 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Calendar lastEvening = (Calendar) midnight.clone();
        // One minute before midnight falls on the last day of the previous month.
        lastEvening.add(Calendar.MINUTE, -1);
        addJournal(context, "Midnight", midnight.getTime(), 2);
        addJournal(context, "Last evening", lastEvening.getTime(), -2);
        // The extra entries one hour inside each side put a second entry on each boundary day.
        addJournal(context, "Night", new Date(midnight.getTimeInMillis() + 3600000), 2);
        addJournal(context, "Evening", new Date(lastEvening.getTimeInMillis() - 3600000), -2);

        MainActivity activity = openTab(1);
        MaterialCalendarView calendarView = (MaterialCalendarView) activity.findViewById(R.id.calendarView);
        View calendarPage = page(activity, CalendarFragment.class);
        // Both entries at and after midnight fall on day 1 only; the 23:59 entry leaves no dot in
        // this month.
        assertEquals(Collections.singleton(CalendarDay.from(midnight)), dots(calendarView).keySet());
        // "2 0" means two very positive entries and no very negative ones, so the entries before
        // midnight are not counted here.
        assertEquals("2 0", text(calendarPage, R.id.textViewVPos) + " " + text(calendarPage, R.id.textViewVNeg));
        // Both counted entries are +2, which maps to 100%.
        assertEquals("100%", text(page(activity, StatisticFragment.class), R.id.chartCounter));
        List<String> shown = texts(timeline(activity));
        assertEquals(Arrays.asList(true, false), Arrays.asList(shown.contains("Midnight"), shown.contains("Last evening")));

        calendarView.goToPrevious();
        idle();
        // After the move only the previous month's last day has a dot, and the counts and the 0%
        // for two -2 entries mirror the earlier checks.
        assertEquals(Collections.singleton(CalendarDay.from(lastEvening)), dots(calendarView).keySet());
        assertEquals("0 2", text(calendarPage, R.id.textViewVPos) + " " + text(calendarPage, R.id.textViewVNeg));
        assertEquals("0%", text(page(activity, StatisticFragment.class), R.id.chartCounter));
        shown = texts(timeline(activity));
        assertEquals(Arrays.asList(false, true), Arrays.asList(shown.contains("Midnight"), shown.contains("Last evening")));
    }

    @Test
    public void aDayOfOneNegativeAndOneVeryPositiveMoodGetsThePositiveDot() throws Exception {
        addJournal(context, "Bad morning", dayOfThisMonth(2, 9), -1);
        // The dot is keyed by day only, so the 09:00 date used in the lookup below finds this day
        // whatever the hour.
        addJournal(context, "Great evening", dayOfThisMonth(2, 20), 2);

        Map<CalendarDay, Integer> dots = dots(openTab(1).findViewById(R.id.calendarView));
        // A -1 and a +2 on one day give the positive colour, neither the negative nor the very
        // positive one.
        assertEquals(context.getResources().getColor(R.color.pos), (int) dots.get(CalendarDay.from(dayOfThisMonth(2, 9))));
    }

    @Test
    public void theWeekStartsOnTheDayThePreferenceNames() {
        // The preference value "1" gives a Monday start and "2" a Sunday start. Each openTab
        // builds a new activity, so the second value is read by a new calendar.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("start_day", "1").commit();
        MaterialCalendarView monday = (MaterialCalendarView) openTab(1).findViewById(R.id.calendarView);
        assertEquals(Calendar.MONDAY, monday.getFirstDayOfWeek());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("start_day", "2").commit();
        MaterialCalendarView sunday = (MaterialCalendarView) openTab(1).findViewById(R.id.calendarView);
        assertEquals(Calendar.SUNDAY, sunday.getFirstDayOfWeek());
    }
}
