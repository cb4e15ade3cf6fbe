/*
 * Shows a line chart of the daily mood average over the card's date range, optionally filtered by
 * one label. initViews binds the views, styles the chart and wires the label row to open a picker
 * dialog; onLabelSelected takes that picker's result, updates the row and reloads. load runs
 * MoodChartLoader, which shows the spinner, counts journals per day and mood on a worker thread,
 * then on the UI thread draws or hides the chart and calls the optional continuation.
 * selectedLabel is shared by the picker, the query and the rule that decides whether the label row
 * is visible.
 */
package com.bridaren.mood.card;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.bridaren.mood.R;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;
import com.bridaren.mood.util.MoodScore;
import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.LabelPickerDialogFragment;
import com.bridaren.mood.fragment.StatisticFragment.Continuation;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthlyMoodCard extends ChartCard
{
    private LineChart chart;
    private TextView emptyText, spinnerText;
    private View chartLayout, labelLayout, emptyLayout;
    private ImageView spinnerIcon;
    private ProgressBar progressBar;
    /**
     * The current filter, with null meaning no label is chosen; it is passed to the repository
     * query as it stands.
     */
    private Label selectedLabel;
    /**
     * Tags the picker dialogs this card opens; onLabelSelected ignores results carrying any other
     * code.
     */
    private final int requestCode = 123;

    public MonthlyMoodCard(Context context, CardView card, BaseListFragment fragment) {
        super(context, card, fragment);
    }

    @Override
    protected void initViews() {
        chart = card.findViewById(R.id.chart1);
        emptyLayout = card.findViewById(R.id.chartEmpty);
        emptyText = card.findViewById(R.id.chartEmptyText);
        chartLayout = card.findViewById(R.id.chartLayout);
        labelLayout = card.findViewById(R.id.linearLabel);
        spinnerText = card.findViewById(R.id.textViewSpinner);
        spinnerIcon = card.findViewById(R.id.iconSpinner);
        progressBar = card.findViewById(R.id.progressBar);
        emptyText.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        spinnerText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

        TextView cardTitle = card.findViewById(R.id.monthlyMoodTitle);
        cardTitle.setTypeface(FontManager.getMediumTypeface(context.getAssets()));

        styleChart();
        spinnerIcon.setImageResource(R.drawable.a0);
        spinnerText.setText(R.string.select_label);

        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the same range the chart loads, and -1 when no label is
                // selected.
                Pair<Date, Date> rangeDate = getDateRange();
                LabelPickerDialogFragment lblPickerDialog =
                        LabelPickerDialogFragment.newInstance(true, (selectedLabel == null) ? -1 : selectedLabel.getLId(), rangeDate.first, rangeDate.second);
                // The dialog's result is aimed at the fragment under requestCode, the code
                // onLabelSelected checks.
                lblPickerDialog.setTargetFragment(fragment, requestCode);
                lblPickerDialog.show(fragment.getFragmentManager(), "activity");
            }
        });
    }

    @Override
    public void showLoading() {
        // Views are bound only in initViews, so before that call this does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each view's space, so the card keeps its height
            // while loading.
            chartLayout.setVisibility(View.INVISIBLE);
            labelLayout.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void load(Continuation listener) {
        Pair<Date, Date> rangeDate = getDateRange();
        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new MoodChartLoader(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rangeDate.first, rangeDate.second);
    }

    @Override
    public void release() {
        // The label is cleared even if the views were never bound; the view reset is guarded
        // because spinnerIcon is null until initViews.
        selectedLabel = null;
        if (spinnerIcon != null) {
            labelLayout.setVisibility(View.INVISIBLE);
            spinnerIcon.setImageResource(R.drawable.a0);
            spinnerText.setText(R.string.select_label);
        }
    }

    private void styleChart() {
        // Top and bottom share one margin, while left and right use different ones.
        float topBottom = context.getResources().getDimension(R.dimen.margin_mid_upper);
        chart.setViewPortOffsets(context.getResources().getDimension(R.dimen.margin_small),
                topBottom, context.getResources().getDimension(R.dimen.margin_mid), topBottom);

        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setTouchEnabled(false);

        YAxis yAxisLeft = chart.getAxisLeft();
        YAxis yAxisRight = chart.getAxisRight();
        yAxisLeft.setEnabled(true);
        yAxisRight.setEnabled(false);
        // The left axis is fixed to 0..5 with one step per unit, the same span the point colour
        // bands cover.
        yAxisLeft.setGranularity(1f);
        yAxisLeft.setAxisMinimum(0);
        yAxisLeft.setAxisMaximum(5f);
        yAxisLeft.setDrawLabels(false);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setAxisLineColor(context.getResources().getColor(R.color.grey_400));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12f);
        xAxis.setGranularity(1f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(context.getResources().getColor(R.color.grey_400));
        xAxis.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        xAxis.setEnabled(true);
        xAxis.setDrawLabels(true);
        // Asks for up to 10 x labels without forcing the count, so the chart may draw fewer.
        xAxis.setLabelCount(10, false);

        Description desc = new Description();
        // An empty description and empty no-data text keep the library's default captions off the
        // card; the empty state has its own layout.
        desc.setText("");
        chart.setDescription(desc);
        chart.setNoDataText("");
        chart.getLegend().setEnabled(false);
    }

    private void animateChart() {
        // Guarded because chart is null until initViews; the points grow in from the base over one
        // second.
        if (chart != null) chart.animateY(1000, Easing.EasingOption.EaseOutSine);
    }

    @Override
    public void onLabelSelected(Label label, int requestCode) {
        // Results from pickers with other request codes are ignored.
        if (requestCode == this.requestCode) {
            selectedLabel = label;
            // A null label keeps the default icon and prompt text.
            int iconId = R.drawable.a0;
            String activityName = context.getResources().getString(R.string.select_label);
            if (selectedLabel != null) {
                // The icon drawable is looked up by name, "a" followed by the label's icon id, so
                // an id of 7 gives "a7".
                iconId = ResourceUtil.getDrawableId(context, "a" + label.getIconId());
                activityName = label.getActivityName();
            }
            spinnerText.setText(activityName);
            spinnerIcon.setImageResource(iconId);
            // Reloads with the new filter; passing null means no continuation is called
            // afterwards.
            load(null);
        }
    }

    /**
     * Runs one load: onPreExecute and onPostExecute on the UI thread, doInBackground on a worker,
     * and the listener, if set, after the chart is shown.
     */
    private class MoodChartLoader extends AsyncTask<Date, Void, ChartData> {
        Continuation listener;

        MoodChartLoader(Continuation listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected ChartData doInBackground(Date... params) {
            return queryChartData(params);
        }

        @Override
        protected void onPostExecute(ChartData value) {
            showChart(value);
        }

        protected ChartData queryChartData(Date... dates) {
            JournalRepository repository = JournalRepository.getInstance(context);
            // Fetches the journals between the two dates, filtered by selectedLabel as it stands
            // when the worker runs.
            ArrayList<Journal> journals = repository.getJournalsByLabel(dates[0], dates[1], selectedLabel);
            List<Entry> entries = new ArrayList<Entry>();
            List<Integer> colorValues = new ArrayList<Integer>();
            Calendar calInstance = Calendar.getInstance();
            calInstance.setTime(dates[1]);
            // min starts at the last day of the end date's month and max at 0, so the first rated
            // day sets both; for a 31-day month they start at 31 and 0.
            int minValue = calInstance.getActualMaximum(Calendar.DATE);
            int maxValue = 0;

            SparseIntArray veryPosCounts = new SparseIntArray();
            SparseIntArray posCounts = new SparseIntArray();
            SparseIntArray neuCounts = new SparseIntArray();
            SparseIntArray negCounts = new SparseIntArray();
            SparseIntArray veryNegCounts = new SparseIntArray();

            for (int i = 0; i < journals.size(); i++) {
                Journal journal = journals.get(i);
                calInstance.setTime(journal.getDateOfJournal());
                int day = calInstance.get(Calendar.DATE);
                // Every day with a journal gets a key in all five arrays, even with a zero count,
                // so veryPosCounts's keys list every day with a journal.
                veryPosCounts.put(day, veryPosCounts.get(day) + ((journal.getMood() == 2)? 1 : 0));
                posCounts.put(day, posCounts.get(day) + ((journal.getMood() == 1)? 1 : 0));
                neuCounts.put(day, neuCounts.get(day) + ((journal.getMood() == 0)? 1 : 0));
                negCounts.put(day, negCounts.get(day) + ((journal.getMood() == -1)? 1 : 0));
                veryNegCounts.put(day, veryNegCounts.get(day) + ((journal.getMood() == -2)? 1 : 0));
                // Only journals whose mood is not MOOD_NONE move the x range.
                if (journal.getMood() != Journal.MOOD_NONE) {
                    if (day <= minValue) {
                        minValue = day;
                    }
                    if (day >= maxValue) {
                        maxValue = day;
                    }
                }
            }

            // With no rated journal, max stays 0 while min stays at the month length; both then
            // equal that length, 30 and 30 for example, so the axis range is never inverted.
            if (maxValue < minValue) maxValue = minValue;

            // SparseIntArray keeps its keys in ascending order, so the entries come out in day
            // order.
            for (int i = 0; i<veryPosCounts.size(); i++) {
                int day = veryPosCounts.keyAt(i);
                // A day with only unrated journals (999) has no mood to draw.
                if (veryNegCounts.get(day) + negCounts.get(day) + neuCounts.get(day) + posCounts.get(day) + veryPosCounts.get(day) == 0)
                    continue;
                // Adding 2.5 to the average places it on the 0..5 axis; if the average returns 0,
                // the point sits at 2.5 and gets the neutral colour.
                float value = 2.5f + MoodScore.computeMoodAverage(veryNegCounts.get(day), negCounts.get(day),
                        neuCounts.get(day), posCounts.get(day), veryPosCounts.get(day),
                        0);
                // x is the day of the month.
                entries.add(new Entry(day, value));
                // Each whole unit is one colour band, from [0,1) very negative up to [4,5) very
                // positive; anything else, including exactly 5, falls to grey. colorValues stays
                // parallel to entries.
                colorValues.add((value >= 0 && value < 1) ? R.color.v_neg :
                        (value >= 1 && value < 2) ? R.color.neg :
                                (value >= 2 && value < 3) ? R.color.neu :
                                        (value >= 3 && value < 4) ? R.color.pos :
                                                (value >= 4 && value < 5) ? R.color.v_pos :
                                                        R.color.grey_400);
            }

            return new ChartData(entries, colorValues, minValue, maxValue);
        }

        /**
         * Runs on the UI thread with the loader's result.
         */
        protected void showChart(ChartData data) {
            List<Entry> entries = data.entries;
            List<Integer> colorValues = data.colors;
            Integer minValue = data.minValue;
            Integer maxValue = data.maxValue;

            // The views may be unbound here; the listener below is still called.
            if (chartLayout != null) {
                // A single point can't form a line, so at least two days are needed; with fewer,
                // the empty layout shows instead.
                if (entries.size() > 1) {
                    chartLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    LineDataSet dataSet = new LineDataSet(entries, "");
                    int lineColor = context.getResources().getColor(R.color.grey_400);
                    dataSet.setDrawCircles(true);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);
                    dataSet.setLineWidth(4f);
                    dataSet.setCircleRadius(4f);
                    // Gives each circle its own colour, in the same order as the entries.
                    dataSet.setCircleColors(toColors(colorValues));
                    dataSet.setColor(lineColor);
                    dataSet.setFillColor(lineColor);
                    dataSet.setFillAlpha(80);
                    XAxis xAxis = chart.getXAxis();
                    // The x range runs from the first to the last rated day, so days 3 and 17 give
                    // 3..17.
                    xAxis.setAxisMinimum(minValue);
                    xAxis.setAxisMaximum(maxValue);
                    // create a data object with the datasets
                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(dataSet);
                    LineData lineData = new LineData(dataSets);
                    // set data
                    chart.setData(lineData);
                    chart.requestLayout();
                    // The animation starts after the data is set, so it plays on the new points.
                    animateChart();
                } else {
                    chartLayout.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);
                // With a label chosen, the row stays visible even when the filtered result is
                // empty, so the filter can still be changed.
                if (entries.size() > 1 || selectedLabel != null) {
                    labelLayout.setVisibility(View.VISIBLE);
                } else {
                    labelLayout.setVisibility(View.INVISIBLE);
                }
            }

            // Called once the views are updated, whether or not they were bound.
            if (listener != null) {
                listener.next();
            }
        }

        /**
         * Turns colour resource ids into colour ints, index for index.
         */
        private int[] toColors(List<Integer> colorValues) {
            int[] colors = new int[colorValues.size()];
            for (int i = 0; i < colorValues.size(); i++) {
                colors[i] = context.getResources().getColor(colorValues.get(i));
            }
            return colors;
        }
    }

    /**
     * Carries the loader's result from the worker to the UI thread; minValue and maxValue are the
     * x-axis bounds in days.
     */
    private class ChartData {
        List<Entry> entries;
        List<Integer> colors;
        int minValue;
        int maxValue;

        public ChartData(List<Entry> entries, List<Integer> colors, int minValue, int maxValue) {
            this.entries = entries;
            this.colors = colors;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }
}
