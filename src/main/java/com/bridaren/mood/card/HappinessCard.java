package com.bridaren.mood.card;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.custom.IconBadge;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.StatisticFragment;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.FontManager;

import java.util.Date;

/**
 * Card showing a happiness percent from the average mood, with a color and icon by range.
 */
public class HappinessCard extends ChartCard {

    private ProgressBar progressBar;
    private ImageView happinessImage;
    private View emptyView;
    private View layout;
    private TextView emptyText;
    private TextView counterText;

    public HappinessCard(Context context, CardView card, BaseListFragment callback) {
        super(context, card, callback);
    }

    @Override
    protected void initViews() {
        emptyView = card.findViewById(R.id.chartEmpty);
        emptyText = (TextView) card.findViewById(R.id.chartEmptyText);
        emptyText.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        counterText = (TextView) card.findViewById(R.id.chartCounter);
        counterText.setTypeface(FontManager.getBoldTypeface(context.getAssets()));
        layout = card.findViewById(R.id.chartLayout);
        happinessImage = (ImageView) card.findViewById(R.id.happinessImage);
        progressBar = (ProgressBar) card.findViewById(R.id.progressBar);
        ((TextView) card.findViewById(R.id.title)).setTypeface(FontManager.getMediumTypeface(context.getAssets()));
    }

    @Override
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            layout.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void load(StatisticFragment.Continuation continuation) {
        final Pair<Date, Date> dates = getDateRange();
        // The continuation is advanced only from showHappiness after the task ends.
        new HappinessTask(continuation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates.first, dates.second);
    }

    @Override
    public void release() {
        // not needed
    }

    private class HappinessTask extends AsyncTask<Date, Void, IconBadge<String, Integer, Integer>> {

        StatisticFragment.Continuation callback;

        HappinessTask(StatisticFragment.Continuation continuation) {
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
        protected IconBadge<String, Integer, Integer> doInBackground(Date... params) {
            return computeHappiness(params);
        }

        protected IconBadge<String, Integer, Integer> computeHappiness(Date... params) {
            int score = 0;
            int count = 0;
            IconBadge<String, Integer, Integer> happiness = null;

            for (Journal journal : JournalRepository.getInstance(context).getJournals(params[0], params[1], false)) {
                int mood = journal.getMood();
                // A mood of 999 is left out of the average.
                if (mood != Journal.MOOD_NONE) {
                    count++;
                    score += mood;
                }
            }

            // With no counted moods this is 0 / 0, which gives NaN for floats; NaN fails every
            // comparison below and reaches the last branch, but count is 0 then, so no badge is
            // built.
            float avg = (float) score / count;
            // Maps the -2 to 2 range onto 0 to 100. Example: avg 0.5 gives (2.5 / 4) * 100 = 62;
            // avg -2 gives 0.
            int percent = (int) ((2 + avg) / 4 * 100);

            int color;
            int icon;
            // Bands: below -0.5, -0.5 to -0.1, -0.1 to 0.1, 0.1 to 0.5, and 0.5 and up.
            if (avg < -0.5) {
                color = R.color.v_neg;
                icon = R.drawable.happiness_index_neg;
            } else if (avg >= -0.5 && avg < -0.1) {
                color = R.color.neg;
                icon = R.drawable.happiness_index_neg;
            } else if (avg >= -0.1 && avg < 0.1) {
                color = R.color.neu;
                icon = R.drawable.happiness_index_nil;
            } else if (avg >= 0.1 && avg < 0.5) {
                color = R.color.pos;
                icon = R.drawable.happiness_index_pos;
            } else {
                color = R.color.v_pos;
                icon = R.drawable.happiness_index_pos;
            }
            // A badge needs at least one counted mood; none shows the empty view.
            if (count > 0) {
                happiness = new IconBadge<>(
                        String.format("%d%%", percent),
                        context.getResources().getColor(color),
                        icon);
            }

            return happiness;
        }

        /**
         * <p>
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         * </p>
         * <p/>
         * <p>
         * This method won't be invoked if the task was cancelled.
         * </p>
         *
         * @param badgeData The Happiness index
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(IconBadge<String, Integer, Integer> badgeData) {
            showHappiness(badgeData);
        }

        protected void showHappiness(IconBadge<String, Integer, Integer> happiness) {
            super.onPostExecute(happiness);

            if (emptyView != null) {
                if (happiness != null) {
                    // there's a real happiness index
                    happinessImage.setImageResource(happiness.icon);
                    counterText.setText(happiness.text);
                    counterText.setTextColor(happiness.textColor);
                    layout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                } else {
                    // no happiness index
                    happinessImage.setImageResource(R.drawable.happiness_index_nil);
                    layout.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (callback != null) {
                callback.next();
            }
        }

    }
}
