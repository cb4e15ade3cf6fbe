/*
 * Shows one month of mood journals on a calendar and counts the month's moods. Each day with
 * journals gets at most one coloured dot, chosen from that day's averaged mood, and text views
 * show how many journals had each mood. A background task loads the journals for the inherited
 * date range and fills shared per-day maps and currentMonth. On the UI thread it then updates the
 * totals and redraws the calendar, whose six decorators read those maps. Loads start when the view
 * is created, when the user moves to another month (which also pushes that month to MainActivity),
 * when the date range changes and when journals or data change.
 */
package com.bridaren.mood.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridaren.mood.MainActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.CustomTypefaceSpan;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.MoodScore;
import com.bridaren.mood.util.SystemUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Relies on context, getCalendar(), getDateRange() and attachScrollViewListener(), which it
 * inherits rather than defines.
 */
public class CalendarFragment extends BaseListFragment {

    private TextView veryNegCountText;
    private TextView negCountText;
    private TextView neuCountText;
    private TextView posCountText;
    private TextView veryPosCountText;

    private MaterialCalendarView calendarView;
    /**
     * Calendar.MONTH value (0-based) of the last loaded month. The day maps are keyed only by day
     * of month, so without this check the days shown from a neighbouring month would also get
     * dots, for example the 3rd of the next month borrowing the dot of the 3rd of this one.
     */
    private int currentMonth;

    /**
     * Day of month mapped to true when that day's average mood fell in this bucket; noDataDays
     * holds days whose average came out as MOOD_NONE. Each map is shared by reference with one
     * decorator.
     */
    private SparseBooleanArray veryNegDays = new SparseBooleanArray();
    private SparseBooleanArray negDays = new SparseBooleanArray();
    private SparseBooleanArray neuDays = new SparseBooleanArray();
    private SparseBooleanArray posDays = new SparseBooleanArray();
    private SparseBooleanArray veryPosDays = new SparseBooleanArray();
    private SparseBooleanArray noDataDays = new SparseBooleanArray();

    /**
     * Per-day journal counts for each mood, keyed by day of month. Every journal writes its day
     * into all six maps, adding 0 or 1, so all six always hold the same set of day keys.
     */
    private SparseIntArray veryNegCounts = new SparseIntArray();
    private SparseIntArray negCounts = new SparseIntArray();
    private SparseIntArray neuCounts = new SparseIntArray();
    private SparseIntArray posCounts = new SparseIntArray();
    private SparseIntArray veryPosCounts = new SparseIntArray();
    private SparseIntArray noMoodCounts = new SparseIntArray();
    private ScrollView scrollView;
    // Loads run one at a time, so one never clears or fills the maps while another does.
    private static final Executor loadExecutor = Executors.newSingleThreadExecutor();

    public CalendarFragment() {
    }

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, null);
        Calendar calendar = getCalendar();
        setupViews(view, calendar);
        // First load for the month that getCalendar() reports; the month listener is not attached
        // yet at this point.
        loadMonthData(calendar);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The month listener is attached on a later pass of the UI thread's queue, after
        // setupViews has already set the starting month.
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                    @Override
                    public void onMonthChanged(MaterialCalendarView calendarView, CalendarDay date) {
                        if (getActivity() != null && getActivity() instanceof MainActivity) {
                            Calendar cal = ((MainActivity) getActivity()).getSelectedDate();
                            Calendar calDate = date.getCalendar();
                            // The activity is updated and the month reloaded only when the year or
                            // month really differs from the activity's selected date, so moving
                            // the calendar to a month the activity already holds does not start a
                            // second load.
                            if (!(cal.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)
                                    && cal.get(Calendar.MONTH) == calDate.get(Calendar.MONTH))) {
                                ((MainActivity) getActivity()).setDate(calDate);
                                loadMonthData(calDate);
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePadding();

        // The preference value "1" means Monday and "2" means Sunday; any other value leaves the
        // calendar's first day of the week as it was.
        switch (AppPrefs.getStartDay(context)) {
            case "1": //monday
                calendarView.state().edit().setFirstDayOfWeek(Calendar.MONDAY).commit();
                break;
            case "2": //sunday
                calendarView.state().edit().setFirstDayOfWeek(Calendar.SUNDAY).commit();
                break;
            default:
                break;
        }
        // Shows the current month again after the state commit has rebuilt the calendar.
        calendarView.setCurrentDate(getCalendar());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePadding();
    }

    /**
     * Centres the content in a bounded width. Each side gets the horizontal margin plus half of
     * whatever screen width is left over, all in pixels. Example: screen 1080, bounded width 800,
     * margin 32 gives (1080-800)/2 = 140 and 172 per side. On a 720 screen the half is -40, so
     * only the margin of 32 is used.
     */
    private void updatePadding() {
        if(this.scrollView != null) {
            Point screenSize = SystemUtils.getScreenSize(context);
            float contentWidth = getResources().getDimension(R.dimen.timeline_bounded_width);
            int normalPadding = (int) ((screenSize.x - contentWidth) / 2);
            int horizontalMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            int total = normalPadding > 0 ? horizontalMargin + normalPadding: horizontalMargin;
            // Only the start and end padding change; top and bottom are kept as they were.
            this.scrollView.setPaddingRelative(total, this.scrollView.getPaddingTop(),
                    total, this.scrollView.getPaddingBottom());
        }
    }

    private void setupViews(View rootView, Calendar calendar) {
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        attachScrollViewListener(scrollView);
        this.calendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
        this.calendarView.setTopbarVisible(false);
        this.calendarView.setTileHeightDp(36);
        this.calendarView.setCurrentDate(calendar);

        //weekday formatter
        final int color = ContextCompat.getColor(context, R.color.colorPrimary);
        final Typeface typeFace = FontManager.getMediumTypeface(context.getAssets());
        // Setting DAY_OF_WEEK on today's Calendar moves it within the current week, so
        // getDisplayName returns the short local name for the requested day. The name is drawn in
        // the primary colour and the medium typeface.
        this.calendarView.setWeekDayFormatter(new WeekDayFormatter() {
            @Override
            public CharSequence format(int dayOfWeek) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                String decorated = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                SpannableStringBuilder spannable = new SpannableStringBuilder(decorated);
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan("", typeFace), 0 , spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
            }
        });
        // Days cannot be selected; the calendar only displays data.
        this.calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        // One decorator per mood bucket, each reading its own map. A later load refills those same
        // maps and calls invalidateDecorators, so the decorators never need to be added again.
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.v_neg, veryNegDays));
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.neg, negDays));
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.neu, neuDays));
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.pos, posDays));
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.v_pos, veryPosDays));
        this.calendarView.addDecorator(new MoodDotDecorator(R.color.grey_300, noDataDays));
        this.calendarView.setDateTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date_CustomLight);

        veryNegCountText = (TextView) rootView.findViewById(R.id.textViewVNeg);
        negCountText = (TextView) rootView.findViewById(R.id.textViewNeg);
        neuCountText = (TextView) rootView.findViewById(R.id.textViewNeu);
        posCountText = (TextView) rootView.findViewById(R.id.textViewPos);
        veryPosCountText = (TextView) rootView.findViewById(R.id.textViewVPos);

        //set font
        veryNegCountText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        negCountText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        neuCountText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        posCountText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        veryPosCountText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
    }

    /**
     * The journals come from getDateRange(), while calendar only chooses the month that dots are
     * shown for. If the range covers more than one month, journals with the same day of month are
     * merged under one key.
     */
    public void loadMonthData(Calendar calendar) {
        // Runs on loadExecutor, so loads started quickly one after another run in turn and the last
        // one leaves its month in the maps.
        new MoodLoadTask().executeOnExecutor(loadExecutor, getDateRange(), calendar);
    }

    @Override
    public void onDateRangeChanged(Calendar calendar, Date start, Date end) {
        if (this.calendarView != null) {
            this.calendarView.setCurrentDate(calendar);
            loadMonthData(calendar);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onJournalChanged(String action, String journalId) {
        loadMonthData(getCalendar());
    }

    @Override
    public void onDataChanged(String action) {
        loadMonthData(getCalendar());
    }

    /**
     * params[0] is the Pair<Date,Date> range and params[1] the Calendar for the month. The
     * counters below are totals for the whole range and are read only in onPostExecute.
     */
    private class MoodLoadTask extends AsyncTask<Object, Integer, Void> {

        private int veryNegCount = 0;
        private int negCount = 0;
        private int neuCount = 0;
        private int posCount = 0;
        private int veryPosCount = 0;
        private int noMoodCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground clears the maps.
            calendarView.invalidateDecorators();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Cleared by each load before it fills them, in turn with the other loads.
            veryNegDays.clear();
            negDays.clear();
            neuDays.clear();
            posDays.clear();
            veryPosDays.clear();
            noDataDays.clear();

            veryNegCounts.clear();
            negCounts.clear();
            neuCounts.clear();
            posCounts.clear();
            veryPosCounts.clear();
            noMoodCounts.clear();
            // Load journals in the date range
            Pair<Date,Date> range = (Pair) params[0];
            Calendar cal = (Calendar) params[1];
            ArrayList<Journal> journals = JournalRepository.getInstance(context).getJournals(range.first, range.second, false);
            Calendar toCal = Calendar.getInstance();

            //fill in mood by date
            for (Journal journal : journals) {
                toCal.setTime(journal.getDateOfJournal());
                // Only the day of month is kept, which is why currentMonth is needed to tell
                // months apart.
                int dayOfMonth = toCal.get(Calendar.DAY_OF_MONTH);
                int mood = journal.getMood();
                // SparseIntArray.get returns 0 for a missing key. Example: a POS journal and a NEG
                // journal on the 5th give posCounts[5]=1, negCounts[5]=1 and 0 under key 5 in the
                // other four maps.
                veryNegCounts.put(dayOfMonth, veryNegCounts.get(dayOfMonth) + (mood == Journal.MOOD_V_NEG ? 1 : 0) );
                negCounts.put(dayOfMonth, negCounts.get(dayOfMonth) + (mood == Journal.MOOD_NEG ? 1 : 0) );
                neuCounts.put(dayOfMonth, neuCounts.get(dayOfMonth) + (mood == Journal.MOOD_NEU ? 1 : 0) );
                posCounts.put(dayOfMonth, posCounts.get(dayOfMonth) + (mood == Journal.MOOD_POS ? 1 : 0) );
                veryPosCounts.put(dayOfMonth, veryPosCounts.get(dayOfMonth) + (mood == Journal.MOOD_V_POS ? 1 : 0) );
                noMoodCounts.put(dayOfMonth, noMoodCounts.get(dayOfMonth) + (mood == Journal.MOOD_NONE ? 1 : 0) );

                // Totals for the whole month; a mood that matches none of the cases is counted in
                // no total, but it still added its day key above.
                switch (journal.getMood()) {
                    case Journal.MOOD_V_NEG:
                        veryNegCount++;
                        break;
                    case Journal.MOOD_NEG:
                        negCount++;
                        break;
                    case Journal.MOOD_NEU:
                        neuCount++;
                        break;
                    case Journal.MOOD_POS:
                        posCount++;
                        break;
                    case Journal.MOOD_V_POS:
                        veryPosCount++;
                        break;
                    case Journal.MOOD_NONE:
                        noMoodCount++;
                        break;
                }
            }
            //compute average mood by date and fill in correct variable
            for (int i = 0; i < veryPosCounts.size(); i++) {
                int day = veryPosCounts.keyAt(i);
                int avg = MoodScore.computeMoodAverage(veryNegCounts.get(day), negCounts.get(day), neuCounts.get(day),
                        posCounts.get(day), veryPosCounts.get(day), noMoodCounts.get(day));
                switch (avg) {
                    case Journal.MOOD_V_NEG:
                        veryNegDays.put(day, true);
                        break;
                    case Journal.MOOD_NEG:
                        negDays.put(day, true);
                        break;
                    case Journal.MOOD_NEU:
                        neuDays.put(day, true);
                        break;
                    case Journal.MOOD_POS:
                        posDays.put(day, true);
                        break;
                    case Journal.MOOD_V_POS:
                        veryPosDays.put(day, true);
                        break;
                    case Journal.MOOD_NONE:
                        noDataDays.put(day, true);
                        break;
                }
            }

            //store current month for MoodDotDecorator
            currentMonth = cal.get(Calendar.MONTH);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Skips the UI update when setupViews never ran.
            if (calendarView != null) {
                veryNegCountText.setText(String.valueOf(veryNegCount));
                negCountText.setText(String.valueOf(negCount));
                neuCountText.setText(String.valueOf(neuCount));
                posCountText.setText(String.valueOf(posCount));
                veryPosCountText.setText(String.valueOf(veryPosCount));
                // Makes every decorator run shouldDecorate again against the newly filled maps and
                // month.
                calendarView.invalidateDecorators();
            }

        }
    }

    /**
     * Draws a 3dp dot in one colour on each day that its map marks, but only within currentMonth.
     */
    private class MoodDotDecorator implements DayViewDecorator {
        final int dotRadius = DimensionUtil.dpToPx(context, 3);
        int dotColor = context.getResources().getColor(R.color.colorPrimary);
        SparseBooleanArray days;

        MoodDotDecorator(@ColorRes int dotColor, SparseBooleanArray days) {
            // dotColor here is a colour resource id, resolved into a colour int that replaces the
            // default primary colour.
            this.dotColor = context.getResources().getColor(dotColor);
            this.days = days;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // day.getMonth() is compared with Calendar.MONTH, and day.getDay() is used as the
            // day-of-month key into the map.
            return currentMonth == day.getMonth() && days.get(day.getDay(), false);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The radius is in pixels, converted from 3dp when the decorator was built.
            view.addSpan(new DotSpan(dotRadius, dotColor));
        }
    }
}
