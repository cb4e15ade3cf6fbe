/*
 * Finds the weekday with the highest average mood in the fragment's date range, plus a runner-up,
 * and shows both as day names on a statistics card. load reads the range from the fragment and
 * starts BestDayTask on the thread pool. The task shows the spinner in onPreExecute, averages
 * moods per weekday in the background, and then, on the UI thread, replaces the spinner with
 * either the day names or the empty view. The card and its task share the views found in
 * initViews, which the base constructor runs before load can be called.
 */
package com.bridaren.mood.card;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.StatisticFragment;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.FontManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class BestDayCard extends ChartCard {

    private ProgressBar progressBar;
    private View emptyView;
    private View chartLayout;
    private TextView emptyText;
    private TextView dayText;
    private TextView followingText;

    public BestDayCard(Context context, CardView card, BaseListFragment callback) {
        super(context, card, callback);
    }

    @Override
    protected void initViews() {
        emptyView = card.findViewById(R.id.chartEmpty);
        emptyText = (TextView) card.findViewById(R.id.chartEmptyText);
        emptyText.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        dayText = (TextView) card.findViewById(R.id.chartText1);
        followingText = (TextView) card.findViewById(R.id.chartText2);
        dayText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        followingText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        chartLayout = card.findViewById(R.id.chartLayout);
        progressBar = (ProgressBar) card.findViewById(R.id.progressBar);
        ((TextView) card.findViewById(R.id.title)).setTypeface(FontManager.getMediumTypeface(context.getAssets()));
    }

    @Override
    public void showLoading() {
        // The null check covers a layout without a progress bar; when one is found, chartLayout
        // and emptyView are used without checks.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void load(StatisticFragment.Continuation continuation) {
        final Pair<Date, Date> dates = getDateRange();
        // The continuation is advanced once, in showBestDays, when the task is done.
        new BestDayTask(continuation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates.first, dates.second);
    }

    @Override
    public void release() {
        // not needed
    }

    /**
     * The result pair holds Calendar.DAY_OF_WEEK numbers. first is the best day, and second is the
     * runner-up, or null when there is none or it ties with third place.
     */
    private class BestDayTask extends AsyncTask<Date, Void, Pair<Integer, Integer>> {

        StatisticFragment.Continuation callback;

        BestDayTask(StatisticFragment.Continuation continuation) {
            callback = continuation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Pair<Integer, Integer> doInBackground(Date... params) {
            return computeBestDays(params);
        }

        protected Pair<Integer, Integer> computeBestDays(Date... params) {
            Pair<Integer, Integer> bestDays = null;

            ArrayList<Journal> journals =
                    JournalRepository.getInstance(context)
                    .getJournals(params[0], params[1], false);

            // For each weekday, dayCount counts journals that have a mood and dayScore sums their
            // mood values. Keys are Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for
            // Saturday. Journals with MOOD_NONE are skipped, so they do not pull an average toward
            // zero.
            SparseIntArray dayCount = new SparseIntArray();
            SparseIntArray dayScore = new SparseIntArray();
            Calendar date = Calendar.getInstance();
            for (Journal journal : journals) {
                if (journal.getMood() != Journal.MOOD_NONE) {
                    date.setTime(journal.getDateOfJournal());
                    int day = date.get(Calendar.DAY_OF_WEEK);
                    dayCount.put(day, dayCount.get(day) + 1);
                    dayScore.put(day, dayScore.get(day) + journal.getMood());
                }
            }

            ArrayList<Pair<Integer, Float>> averages = new ArrayList<>();
            // Only weekdays with at least one counted journal are keys, so count is never zero
            // here. SparseIntArray keeps keys ascending, so the list starts in Sunday-to-Saturday
            // order. Example: two Monday journals with moods 2 and 1 give 3 / 2 = 1.5.
            for (int i = 0; i < dayCount.size(); i++) {
                int day = dayCount.keyAt(i);
                int count = dayCount.get(day);
                float avg = (float) dayScore.get(day) / count;
                averages.add(new Pair<Integer, Float>(day, avg));
            }

            // Sorts by average, highest first. Collections.sort is stable, so days with equal
            // averages keep weekday order and the lower day number comes first.
            Collections.sort(averages, new Comparator<Pair<Integer, Float>>() {

                public int compareAverages(Pair<Integer, Float> day1, Pair<Integer, Float> day2) {
                    return Float.compare(day2.second, day1.second);
                }

                @Override
                public int compare(Pair<Integer, Float> day1, Pair<Integer, Float> day2) {
                    return compareAverages(day1, day2);
                }

            });
            // The best day needs a positive average. Example: Mon 1.5, Fri 0.5, Sat 0.5 gives
            // (Mon, null) because the runner-up ties with third place, while Mon 1.5, Fri 1.0, Sat
            // 0.2 gives (Mon, Fri). If the second average is not positive, this branch is skipped
            // and the next one yields (Mon, null).
            if (averages.size() >= 3 && averages.get(0).second > 0 && averages.get(1).second > 0) {
                bestDays = new Pair(averages.get(0).first, averages.get(1).second.equals(averages.get(2).second) ? null : averages.get(1).first);
            } else if (averages.size() >= 2 && averages.get(0).second > 0) {
                bestDays = new Pair(averages.get(0).first, averages.get(1).second > 0 ? averages.get(1).first : null);
            } else if (averages.size() == 1 && averages.get(0).second > 0) {
                bestDays = new Pair(averages.get(0).first, null);
            }

            // Null when no weekday has a positive average, which includes an empty range;
            // showBestDays then shows the empty view.
            return bestDays;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param bestDay The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Pair<Integer, Integer> bestDay) {
            showBestDays(bestDay);
        }

        protected void showBestDays(Pair<Integer, Integer> bestDay) {
            super.onPostExecute(bestDay);

            if (emptyView != null) {
                if (bestDay == null || bestDay.first == null) {
                    chartLayout.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {

                    // EEEE formats the full weekday name in the device locale. Setting DAY_OF_WEEK
                    // on today's calendar moves it to that day of the current week, which is
                    // enough because only the name is printed.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_WEEK, bestDay.first);
                    dayText.setText(dayFormat.format(cal.getTime()));
                    if (bestDay.second != null) {
                        cal.set(Calendar.DAY_OF_WEEK, bestDay.second);
                        // best_day_followed_by is a format string that receives the runner-up's
                        // day name.
                        followingText.setText(String.format(context.getResources().getString(R.string.best_day_followed_by), dayFormat.format(cal.getTime())));
                        followingText.setVisibility(View.VISIBLE);
                    } else {
                        followingText.setVisibility(View.GONE);
                    }
                    chartLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // next() runs on the UI thread after the views are set, including the empty case; a
            // null continuation is allowed.
            if (callback != null) {
                callback.next();
            }
        }

    }

}
