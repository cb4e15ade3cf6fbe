/*
 * Shows, for one label, how many journals in the date range carry each of the five mood values
 * from -2 to 2. load picks a starting label from the journals and starts MoodCountTask. Tapping
 * the label row opens a label picker targeted at the owning fragment, and a pick that comes back
 * through onLabelSelected goes to selectLabel, which updates the row and counts again.
 * selectedLabel is the shared state: the click handler reads it to preselect the picker, and each
 * task copies it when it is created.
 */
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
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.LabelPickerDialogFragment;
import com.bridaren.mood.fragment.StatisticFragment.Continuation;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Card to contain mood / label counting
 */
public class LabelMoodCard extends ChartCard {

    private TextView emptyText;
    private View emptyView;
    private View layout;
    private TextView labelText;
    private ImageView iconView;
    private TextView veryNegText;
    private TextView negText;
    private TextView neuText;
    private TextView posText;
    private TextView veryPosText;

    // Selected label
    private Label selectedLabel;

    // Listen when the label changes.
    private final int requestCode = 1349;
    private ProgressBar progressBar;
    private View labelRow;

    public LabelMoodCard(Context context, CardView card, BaseListFragment fragment) {
        super(context, card, fragment);
    }

    @Override
    protected void initViews() {
        emptyView = card.findViewById(R.id.chartEmpty);
        emptyText = (TextView) card.findViewById(R.id.chartEmptyText);
        layout = card.findViewById(R.id.chartLayout);
        labelRow = card.findViewById(R.id.linearLabel);
        labelText = (TextView) card.findViewById(R.id.textViewSpinner);
        iconView = (ImageView) card.findViewById(R.id.iconSpinner);
        progressBar = (ProgressBar) card.findViewById(R.id.progressBar);

        emptyText.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        labelText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        ((TextView) card.findViewById(R.id.title)).setTypeface(FontManager.getMediumTypeface(context.getAssets()));

        // Placeholder icon and prompt until a label is chosen; selectLabel restores the same pair
        // when it is given null.
        iconView.setImageResource(R.drawable.a0);
        labelText.setText(R.string.select_label);

        labelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current range and the selected label id, or -1 when none
                // is selected. It is targeted at the owning fragment with requestCode, the value
                // selectLabel checks.
                final Pair<Date, Date> dates = getDateRange();
                LabelPickerDialogFragment picker = LabelPickerDialogFragment.newInstance(false, selectedLabel == null ? -1 : selectedLabel.getLId(), dates.first, dates.second);
                picker.setTargetFragment(LabelMoodCard.this.fragment, requestCode);
                picker.show(LabelMoodCard.this.fragment.getFragmentManager(), "activity");
            }
        });

        veryNegText = (TextView) card.findViewById(R.id.textViewVNeg);
        negText = (TextView) card.findViewById(R.id.textViewNeg);
        neuText = (TextView) card.findViewById(R.id.textViewNeu);
        posText = (TextView) card.findViewById(R.id.textViewPos);
        veryPosText = (TextView) card.findViewById(R.id.textViewVPos);

        veryNegText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        negText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        neuText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        posText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        veryPosText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
    }

    @Override
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts against whatever selectedLabel holds when the task is created; a null continuation
     * skips the callback at the end.
     */
    public void loadMoodCounts(Continuation continuation) {
        final Pair<Date, Date> dates = getDateRange();
        new MoodCountTask(continuation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates.first, dates.second);

    }

    @Override
    public void load(Continuation continuation) {
        // No label selected
        selectedLabel = null;
        final Pair<Date, Date> dates = getDateRange();

        // The journal query runs on the calling thread, before any task starts. Each journal with
        // at least one label overwrites the choice, so the label used is the first label of the
        // last such journal in the list.
        ArrayList<Journal> journals = JournalRepository.getInstance(context).getJournals(dates.first, dates.second, false);
        for (Journal journal : journals) {
            ArrayList<Label> labels = journal.getLabels();
            if (labels.size() > 0) {
                selectedLabel = labels.get(0);
            }
        }

        // With no labels in the range no task is started, so next() is called here directly
        // instead of from showCounts.
        if (selectedLabel == null)  {
            // NO label found
            emptyView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            continuation.next();

        } else {
            selectLabel(selectedLabel, requestCode, continuation);
            // executeOnExecutor runs onPreExecute, and so showLoading, before it returns. These
            // lines therefore run after the spinner appears and make the layout visible alongside
            // it.
            emptyView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLabelSelected(Label label, int requestCode){
        // Passing no continuation means a user pick only refreshes this card and advances nothing
        // when its count finishes.
        selectLabel(label, requestCode, null);
    }

    private void selectLabel(Label label, int requestCode, Continuation continuation) {
        // Any request code other than this card's is ignored, without touching selectedLabel or
        // the views.
        if (requestCode == this.requestCode) {
            int icon;
            String name;
            this.selectedLabel = label;
            // A null label resets the row to the placeholder. The counts still reload, and with no
            // label every count comes out zero.
            if (selectedLabel == null) {
                icon = R.drawable.a0;
                name = context.getResources().getString(R.string.select_label);
            } else {
                icon = ResourceUtil.getDrawableId(context, "a" + label.getIconId());
                name = label.getActivityName();
            }
            labelText.setText(name);
            iconView.setImageResource(icon);
            loadMoodCounts(continuation);
        }
    }

    @Override
    public void release() {
        // not needed
    }

    /**
     * Plain result holder passed from countMoods to showCounts on the UI thread.
     */
    private class MoodCounts {
        int veryNegCount = 0;
        int negCount = 0;
        int neuCount = 0;
        int posCount = 0;
        int veryPosCount = 0;
        boolean hasLabels = false;

        MoodCounts(boolean hasLabels, int veryNegCount, int negCount, int neuCount, int posCount, int veryPosCount) {
            this.hasLabels = hasLabels;
            this.veryNegCount = veryNegCount;
            this.negCount = negCount;
            this.neuCount = neuCount;
            this.posCount = posCount;
            this.veryPosCount = veryPosCount;
        }
    }

    private class MoodCountTask extends AsyncTask<Date, Void, MoodCounts> {

        Continuation callback;
        // The label picked when the task was made, so a later pick does not change the count.
        final Label countedLabel = selectedLabel;

        MoodCountTask(Continuation continuation) {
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
        protected MoodCounts doInBackground(Date... params) {
            return countMoods(params);
        }

        protected MoodCounts countMoods(Date... params) {
            int veryNegCount = 0;
            int negCount = 0;
            int neuCount = 0;
            int posCount = 0;
            int veryPosCount = 0;
            boolean hasLabels = false;

            ArrayList<Journal> journals =
                    JournalRepository.getInstance(context)
                    .getJournals(params[0], params[1], false);
            for (Journal journal : journals) {
                ArrayList<Label> labels = journal.getLabels();
                // hasLabels becomes true once any journal in the range has a label, whichever
                // label it is.
                hasLabels |= labels.size() > 0;
                for (Label label : labels) {
                    long id = label.getLId();
                    // Only the label copied into countedLabel is counted; when it is null nothing
                    // is counted. A journal that lists the label twice is counted twice.
                    if (countedLabel != null && countedLabel.getLId() == id) {
                        // Mood values outside -2..2 match no case and are not counted. Example:
                        // three journals with this label and moods 2, 2 and -1 give veryPos 2, neg
                        // 1 and 0 for the rest.
                        switch (journal.getMood()) {
                            case -2:
                                veryNegCount ++;
                                break;
                            case -1:
                                negCount ++;
                                break;
                            case 0:
                                neuCount ++;
                                break;
                            case 1:
                                posCount ++;
                                break;
                            case 2:
                                veryPosCount ++;
                                break;
                        }
                    }
                }
            }
            return new MoodCounts(!hasLabels, veryNegCount, negCount, neuCount, posCount, veryPosCount);
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param moodCounts The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(MoodCounts moodCounts) {
            showCounts(moodCounts);
        }

        protected void showCounts(MoodCounts moodCounts) {
            super.onPostExecute(moodCounts);

            // The texts are set and the layout is shown even when all five counts are zero.
            if (veryNegText != null) {
                veryNegText.setText(String.valueOf(moodCounts.veryNegCount));
                negText.setText(String.valueOf(moodCounts.negCount));
                neuText.setText(String.valueOf(moodCounts.neuCount));
                posText.setText(String.valueOf(moodCounts.posCount));
                veryPosText.setText(String.valueOf(moodCounts.veryPosCount));

                emptyView.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // load passes its continuation and onLabelSelected passes null, so a user pick ends
            // here without calling next().
            if (callback != null) {
                callback.next();
            }
        }
    }
}
