/*
 * Shows a picker listing each label found on journals between the given start and end dates, with
 * how often it appears. It reports the tapped label back to a target BaseListFragment. The factory
 * stores its options as arguments. onCreateView inflates the list, and loadLabels reads those
 * arguments, queries the JournalRepository, tallies labels by id and hands the list to
 * LabelAdapter. An optional None row comes first and is reported back as null. Every tap dismisses
 * the dialog, whether or not a target receives it.
 */
package com.bridaren.mood.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;

public class LabelPickerDialogFragment extends DialogFragment {

    private Context context;
    private Date startDate;
    private Date endDate;
    private boolean showNone = false;
    private RecyclerView recyclerView;
    private LabelAdapter adapter;
    private LongSparseArray<Label> labelsById;
    /**
     * Number of occurrences per label id. The None row has no entry, which the adapter uses to
     * hide its count.
     */
    private LongSparseArray<Integer> labelCounts;
    /**
     * Id of the row drawn as selected; -1 is also the None row's id.
     */
    private long selectedId = -1;
    /**
     * Placeholder row with id -1. Rows are matched to it by id, not by reference.
     */
    private final Label noneLabel = new Label(-1, 0, "", new Date());

    public static LabelPickerDialogFragment newInstance(boolean showNone, long selectedId, Date startDate, Date endDate) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showNone", showNone);
        bundle.putLong("selectedId", selectedId);
        bundle.putSerializable("date1", startDate);
        bundle.putSerializable("date2", endDate);
        LabelPickerDialogFragment fragment = new LabelPickerDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.select_label);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogWithTitle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_label, container);
        loadLabels(view);
        return view;
    }

    private void loadLabels(View rootView) {
        showNone = getArguments().getBoolean("showNone");
        // Defaults to -1 when absent, which marks the None row as selected whenever that row is
        // shown.
        selectedId = getArguments().getLong("selectedId", -1);
        startDate = (Date) getArguments().getSerializable("date1");
        endDate = (Date) getArguments().getSerializable("date2");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        JournalRepository repo = JournalRepository.getInstance(context);
        ArrayList<Journal> journals = repo.getJournals(startDate, endDate, false);

        labelCounts = new LongSparseArray<>();
        labelsById = new LongSparseArray<>();
        // Example: journals tagged {3, 5} and {3} give the counts 3→2 and 5→1. A label listed
        // twice on one journal is counted twice.
        for (Journal journal : journals) {
            for (Label label : journal.getLabels()) {
                long id = label.getLId();
                Integer count = labelCounts.get(id);
                if (count == null) {
                    labelCounts.put(id, 1);
                } else {
                    labelCounts.put(id, count + 1);
                }
                // Keeps the first Label object seen for each id as that row's representative.
                if (labelsById.get(id) == null) {
                    labelsById.put(id, label);
                }
            }
        }
        ArrayList<Label> labels = new ArrayList<>();
        // LongSparseArray keeps its keys sorted, so rows come out in ascending id order, e.g. 3
        // then 5.
        for (int i = 0; i < labelsById.size(); i++) {
            labels.add(labelsById.get(labelsById.keyAt(i)));
        }
        // Inserted after counting, so it is always the first row and never gets a count.
        if (showNone) labels.add(0, noneLabel);
        adapter = new LabelAdapter(labels);
        recyclerView.setAdapter(adapter);
    }

    private class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        private ArrayList<Label> labels;

        /**
         * One listener is shared by all rows; the clicked row's Label is read from the tag set in
         * onBindViewHolder.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a target that is a BaseListFragment is told of the choice. The None row is
                // passed as null, together with the target request code the caller set.
                if (v.getTag() != null && v.getTag() instanceof Label &&
                        getTargetFragment() != null && getTargetFragment() instanceof BaseListFragment) {
                    Label label = (Label) v.getTag();
                    ((BaseListFragment) getTargetFragment()).onLabelSelected(label.getLId() == noneLabel.getLId() ? null : label, getTargetRequestCode());
                }
                // Runs even when no target receives the label, so any tap closes the picker. The
                // state-loss variant lets it run after the host has saved its state.
                dismissAllowingStateLoss();
            }
        };
        
        LabelAdapter(ArrayList<Label> labels) {
            super();
            this.labels = labels;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_label_view, parent, false);
            view.setOnClickListener(clickListener);
            return new LabelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
            Label label = labels.get(position);
            Integer count = labelCounts.get(label.getLId());
            int icon = 0;
            String title = null;
            if (label.getLId() == noneLabel.getLId()) {
                icon = R.drawable.a0;
                title = context.getResources().getString(R.string.none);
            } else {
                // The icon resource is looked up by name: "a" followed by the label's icon id.
                icon = ResourceUtil.getDrawableId(context, "a" + label.getIconId());
                title = label.getActivityName();
            }
            labelViewHolder.iconView.setImageResource(icon);
            labelViewHolder.titleView.setText(title);
            labelViewHolder.countView.setText(String.valueOf(count == null ? 0 : count));
            // A null count means the None row, whose count view is hidden rather than showing 0.
            labelViewHolder.countView.setVisibility(count == null ? View.GONE : View.VISIBLE);

            holder.itemView.setTag(label);
            // Set on every bind because a recycled view keeps the selected state of the row it
            // showed before.
            holder.itemView.setSelected(label.getLId() == selectedId);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }
    }

    private class LabelViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;
        public TextView countView;

        public LabelViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            countView = (TextView) itemView.findViewById(android.R.id.text2);
            titleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
            countView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        }
    }
}
