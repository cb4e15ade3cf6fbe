/*
 * Counts how many times each label occurs across the journals in the fragment's date range and
 * lays the labels out as a wrapping cloud of items, each with an icon, a name and a count. load
 * starts LabelCountTask on the thread pool. The task shows the spinner first, builds two maps
 * keyed by label id in the background, and then, on the UI thread, rebuilds the FlowLayout from
 * them or shows the empty view. The card and the task share the views found in initViews.
 */
package com.bridaren.mood.card;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.StatisticFragment.Continuation;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Card showing how often each label was used in the date range.
 */
public class LabelCloudCard extends ChartCard {
    private FlowLayout flowLayout;
    private View emptyView;
    private TextView emptyText;
    private ProgressBar progressBar;

    public LabelCloudCard(Context context, CardView card, BaseListFragment fragment) {
        super(context, card, fragment);
    }

    @Override
    protected void initViews() {
        emptyView = card.findViewById(R.id.chartEmpty);
        emptyText = (TextView) card.findViewById(R.id.chartEmptyText);
        flowLayout = (FlowLayout) card.findViewById(R.id.chartLayout);
        emptyText.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        progressBar = (ProgressBar) card.findViewById(R.id.progressBar);
        ((TextView) card.findViewById(R.id.title)).setTypeface(FontManager.getMediumTypeface(context.getAssets()));
    }

    @Override
    public void showLoading() {
        // The null check covers a layout without a progress bar; when one is found, flowLayout and
        // emptyView are used without checks.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            flowLayout.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void load(Continuation continuation) {
        final Pair<Date, Date> dates = getDateRange();
        new LabelCountTask(continuation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates.first, dates.second);
    }

    @Override
    public void release() {
        // not needed
    }

    /**
     * Carries the background result to the UI thread. Both arrays are keyed by label id and filled
     * together, so every id in labels also has a count.
     */
    private class LabelData {
        LongSparseArray<Integer> labelCounts;
        LongSparseArray<Label> labels;


        LabelData(LongSparseArray<Integer> labelCounts, LongSparseArray<Label> labels) {
            this.labelCounts = labelCounts;
            this.labels = labels;
        }
    }

    private class LabelCountTask extends AsyncTask<Date, Void ,LabelData> {

        Continuation callback;

        LabelCountTask(Continuation continuation) {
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
        protected LabelData doInBackground(Date... params) {
            return collectLabels(params);
        }

        protected LabelData collectLabels(Date... params) {
            LongSparseArray<Integer> countMap = new LongSparseArray<>();
            LongSparseArray<Label> labelMap = new LongSparseArray<>();
            ArrayList<Journal> journals =
                    JournalRepository.getInstance(context)
                    .getJournals(params[0], params[1], false);
            for (Journal journal : journals) {
                ArrayList<Label> labels = journal.getLabels();

                // Every occurrence counts, so a label listed twice on one journal adds two.
                // labelMap keeps the first Label object seen for an id, and the cloud shows that
                // object's name and icon.
                for (Label label : labels) {
                    long id = label.getLId();
                    Integer count = countMap.get(id);
                    if (count == null) {
                        countMap.put(id, 1);
                    } else {
                        countMap.put(id, count + 1);
                    }
                    if (labelMap.get(id) == null) {
                        labelMap.put(id, label);
                    }
                }
            }
            // Both maps are empty when no journal in the range has a label, and showLabels turns
            // that into the empty view. The result itself is never null.
            return new LabelData(countMap, labelMap);
        }

        @Override
        protected void onPostExecute(LabelData data) {
            showLabels(data);
        }

        protected void showLabels(LabelData data) {
            super.onPostExecute(data);

            if (flowLayout != null) {
                // Clearing first stops a reload from stacking new items on top of the previous
                // ones.
                flowLayout.removeAllViews();

                LongSparseArray<Integer> countMap = data.labelCounts;
                LongSparseArray<Label> labelMap = data.labels;
                if (labelMap.size() > 0) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // LongSparseArray orders its keys ascending, so items appear in label id
                    // order, not by count.
                    for (int i = 0; i < labelMap.size(); i++) {
                        long id = labelMap.keyAt(i);
                        Label label = labelMap.get(id);
                        Integer count = countMap.get(id);
                        // This fallback only matters if an id has no count, which collectLabels
                        // never produces, since it stores a count for every label it keeps.
                        if (count == null) {
                            count = 0;
                        }
                        View item = inflater.inflate(R.layout.card_label_count_item, flowLayout, false);
                        ImageView iconView = (ImageView) item.findViewById(android.R.id.icon);
                        TextView labelText = (TextView) item.findViewById(android.R.id.text1);
                        TextView countText = (TextView) item.findViewById(android.R.id.icon1);
                        // The icon drawable is looked up by the name "a" followed by the label's
                        // icon id.
                        iconView.setImageResource(ResourceUtil.getDrawableId(context, "a" + label.getIconId()));
                        labelText.setText(label.getActivityName());
                        // Counts above 99 are capped for display: 120 shows as "99+", while 42
                        // shows as "42".
                        countText.setText(String.valueOf((count > 99) ? "99+" : count));

                        countText.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
                        labelText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

                        flowLayout.addView(item);
                    }
                    emptyView.setVisibility(View.INVISIBLE);
                    flowLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    flowLayout.setVisibility(View.INVISIBLE);
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // next() is called after the cloud or the empty view is set, including the empty case;
            // a null continuation is allowed.
            if (callback != null) {
                callback.next();
            }
        }
    }
}
