/*
 * A bottom panel in which the user picks one mood and any number of labels, with the mood list and
 * the label list on the pages of a ViewFlipper. Every pick is reported to the host activity
 * through KeyboardListener. The host can push a selection back with restoreSelection,
 * setSelectedMood or setSelectedLabels. These setters always store their values in fields, and
 * restoreState applies them again once a view is created, so calling them before onCreateView or
 * across view rebuilds is allowed. The parts that touch views are null-checked for that reason.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridaren.mood.R;
import com.bridaren.mood.custom.SelectionAdapter;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyboardFragment extends Fragment {
    /**
     * Null until set. onCreateView falls back to 200dp, and onViewCreated writes the value into
     * the root view's layout params.
     */
    @Nullable
    private Integer keyboardHeight = null;
    private SelectionAdapter moodAdapter;
    private SelectionAdapter labelAdapter;
    private View rootView;
    private ViewFlipper flipper;
    private Context context;
    private TextView emptyMessage;
    private TextView selectedTagTitle;
    private TextView selectedTagText;
    private View labelEditButton;
    private TextView labelEditText;
    private View moodEditButton;
    private TextView suggestedMoodTitle;
    private TextView suggestedMoodText;

    private boolean moodEditHidden = false;
    private boolean showSuggested = true;
    /**
     * Held as a long but cast to int when it is restored.
     */
    private long selectedMood = Journal.MOOD_NONE;
    private ArrayList<Long> selectedLabelIds = new ArrayList<>();

    public KeyboardFragment() {
        // Required empty public constructor
    }

    /**
     * Only checks that the activity implements KeyboardListener and throws otherwise. The activity
     * is not stored; each callback looks it up again with getActivity().
     */
    public static KeyboardFragment newInstance(Activity activity) {
        KeyboardFragment fragment = new KeyboardFragment();
        if (!(activity instanceof KeyboardListener)) {
            throw new RuntimeException("Activity must implement OnKeyPressedListener");
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.keyboard, container, false);
        // Needs context, which onAttach sets before onCreateView runs.
        keyboardHeight = keyboardHeight == null ? DimensionUtil.dpToPx(context, 200) : keyboardHeight;

        flipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        initMoodViews(rootView);
        initLabelViews(rootView);

        // Must run after both init methods, because it uses the adapters and text views they
        // create.
        restoreState();

        return rootView;
    }

    private void restoreState() {
        setMoodEditHidden(moodEditHidden);
        restoreSelection((int)selectedMood, showSuggested, selectedLabelIds);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for fonts, dimensions, strings and LabelManager; it is null until the fragment is
        // attached.
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (keyboardHeight != null) {
            setKeyboardHeight(keyboardHeight);
        }
    }

    /**
     * The value is stored so that a view created later picks it up. It only reaches a view that
     * already exists and has layout params, which inflating against the container gives it.
     */
    public void setKeyboardHeight(int keyboardHeight){
        this.keyboardHeight = keyboardHeight;
        if (rootView != null) {
            if (rootView.getLayoutParams() != null) {
                rootView.getLayoutParams().height = keyboardHeight;
            }
        }
    }

    /**
     * Before the view exists the page request is dropped rather than stored.
     */
    public void setFlipperPage(int page) {
        if (flipper != null) {
            flipper.setDisplayedChild(page);
        }
    }

    private void initLabelViews(View rootView) {

        emptyMessage = (TextView) rootView.findViewById(R.id.emptyStateMessage);
        selectedTagTitle = (TextView) rootView.findViewById(R.id.tagSelectedTitle);
        selectedTagText = (TextView) rootView.findViewById(R.id.tagSelectedText);
        labelEditButton = rootView.findViewById(R.id.buttonEditLabel);
        labelEditText = (TextView) rootView.findViewById(R.id.buttonEditLabelText);

        //set fonts
        selectedTagTitle.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        selectedTagText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        emptyMessage.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        labelEditText.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        // Starts with the zero-count text before any selection is restored.
        showSelectedCount(0);

        RecyclerView keyboardRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewActivity);
        keyboardRecyclerView.setHasFixedSize(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        keyboardRecyclerView.setLayoutManager(layoutManager);
        // Turning off change animations stops rows from cross-fading each time their selection is
        // toggled.
        if (keyboardRecyclerView.getItemAnimator()!= null) {
            if (keyboardRecyclerView.getItemAnimator() instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) keyboardRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // The labels adapter is created with (true, true) and the mood adapter with (false,
        // false); the callbacks here treat labels as a list of any size and moods as only the first
        // item.
        labelAdapter = new SelectionAdapter(true, true, new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(List<SelectionAdapter.SelectableItem> selectedItems) {
                // The label count text is updated only when the host is a KeyboardListener.
                if (getActivity() != null && getActivity() instanceof KeyboardListener) {
                    ((KeyboardListener) getActivity()).onLabelsSelected(selectedItems);
                    showSelectedCount(selectedItems.size());
                }
            }

        });
        keyboardRecyclerView.setAdapter(labelAdapter);
        labelEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof KeyboardListener) {
                    ((KeyboardListener) getActivity()).onLabelsEdit();
                }
            }
        });
        refreshLabels();

    }

    /**
     * Does nothing before onCreateView. It rebuilds the full list from every label. Each icon is
     * looked up as a drawable named "a" followed by the icon id, so an icon id of 12 looks up
     * "a12". The empty message shows only when there are no labels.
     */
    public void refreshLabels() {

        if (labelAdapter != null && emptyMessage != null) {
            //set ALL label to adapter
            ArrayList<SelectionAdapter.SelectableItem> items = new ArrayList<>();
            ArrayList<Label> labels = LabelManager.getInstance(context).getAllLabels();
            for (Label label: labels) {
                items.add(new SelectionAdapter.LabelItem(label.getLId(), ResourceUtil.getDrawableId(context, "a" + label.getIconId()), label.getActivityName()));
            }
            labelAdapter.setItems(items);
            //show empty message if necessary
            emptyMessage.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);

        }

    }

    private void initMoodViews(View rootView) {

        moodEditButton = rootView.findViewById(R.id.buttonEditMood);

        suggestedMoodTitle = (TextView) rootView.findViewById(R.id.suggestedMoodTitle);
        suggestedMoodText = (TextView) rootView.findViewById(R.id.suggestedMoodText);

        suggestedMoodTitle.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        suggestedMoodText.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

        RecyclerView moodRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewMood);
        moodRecyclerView.setHasFixedSize(false);
        final LinearLayoutManager moodLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        moodRecyclerView.setLayoutManager(moodLayoutManager);
        if (moodRecyclerView.getItemAnimator()!= null) {
            if (moodRecyclerView.getItemAnimator() instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) moodRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // A pick is reported only when the first selected item is a MoodItem. Showing it then sets
        // the heading to the plain mood title, replacing any suggested-mood heading.
        moodAdapter = new SelectionAdapter(false, false, new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(List<SelectionAdapter.SelectableItem> selectedItems) {
                if (getActivity() != null && getActivity() instanceof KeyboardListener
                        && selectedItems.size() > 0 && (selectedItems.get(0) instanceof SelectionAdapter.MoodItem)) {
                    ((KeyboardListener) getActivity()).onMoodSelected((SelectionAdapter.MoodItem) selectedItems.get(0));
                    updateSuggestedMood(selectedItems.size() > 0 ? selectedItems.get(0) : null, false);
                }
            }
        });
        moodRecyclerView.setAdapter(moodAdapter);

        //add data
        moodAdapter.addItems(new SelectionAdapter.MoodItem(Journal.MOOD_V_POS, R.drawable.sentiment_vpositive, context.getString(R.string.sentiment_v_positive)),
                new SelectionAdapter.MoodItem(Journal.MOOD_POS, R.drawable.sentiment_positive, context.getString(R.string.sentiment_positive)),
                new SelectionAdapter.MoodItem(Journal.MOOD_NEU, R.drawable.sentiment_neutral, context.getString(R.string.sentiment_neutral)),
                new SelectionAdapter.MoodItem(Journal.MOOD_NEG, R.drawable.sentiment_neg, context.getString(R.string.sentiment_negative)),
                new SelectionAdapter.MoodItem(Journal.MOOD_V_NEG, R.drawable.sentiment_vneg, context.getString(R.string.sentiment_v_negative)));

        moodEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof KeyboardListener) {
                    ((KeyboardListener) getActivity()).onMoodEdit();
                }
            }
        });
    }

    /**
     * The text is the item's title. With no item it shows "none" when mood prediction is on and
     * the disabled message when it is off. isSuggested picks between the suggested-mood heading
     * and the plain mood heading.
     */
    private void updateSuggestedMood(@Nullable SelectionAdapter.SelectableItem item, boolean isSuggested) {
        boolean predictOn = AppPrefs.PredictPrefs.isPredict(context);
        if ( this.suggestedMoodText != null) {
            if (item != null) {
                this.suggestedMoodText.setText(item.getTitle());
            } else {
                this.suggestedMoodText.setText(predictOn? R.string.none : R.string.mood_disabled);
            }
            this.suggestedMoodTitle.setText(isSuggested? R.string.suggested_mood : R.string.mood);
        }
    }

    /**
     * The plural form is chosen by size and then formatted with the same number, so 3 uses the
     * plural's form for 3.
     */
    private void showSelectedCount(int size){
        if (this.selectedTagText != null) {
            this.selectedTagText.setText(
                    String.format(context.getResources().getQuantityString(R.plurals.labels_selected, size), size));
        }
    }

    public void setMoodEditHidden(boolean hide) {
        this.moodEditHidden = hide;
        if (this.moodEditButton != null) {
            // INVISIBLE keeps the button's space, so the layout does not shift.
            this.moodEditButton.setVisibility(hide? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Applies the mood first and then the labels; both are stored even when no view exists yet.
     */
    public void restoreSelection(int selectedMood, boolean showSuggested,  ArrayList<Long> selectedIds) {
        setSelectedMood(selectedMood, showSuggested);
        setSelectedLabels(selectedIds);
    }

    /**
     * showSuggested is kept for restoreState and decides whether the heading reads as a
     * suggestion.
     */
    public void setSelectedMood(int selectedMood, boolean showSuggested) {
        this.selectedMood = selectedMood;
        this.showSuggested = showSuggested;
        if (moodAdapter != null) {
            moodAdapter.selectByIds(this.selectedMood);
            ArrayList<SelectionAdapter.SelectableItem> selectedItems = moodAdapter.getSelectedItems();
            updateSuggestedMood(selectedItems.size() > 0 ? selectedItems.get(0) : null, showSuggested);
        }
    }

    public void setSelectedLabels(ArrayList<Long> selectedIds) {
        // The caller's list itself is kept, not a copy.
        this.selectedLabelIds = selectedIds;
        if (labelAdapter != null) {
            this.labelAdapter.selectIds(this.selectedLabelIds);
            // The count comes from what the adapter reports as selected, not from the size of
            // selectedIds.
            showSelectedCount(labelAdapter.getSelectedItems().size());
        }
    }

    /**
     * Must be implemented by the host activity. newInstance checks this, and every callback site
     * checks it again before casting.
     */
    public interface KeyboardListener {
        void onMoodSelected(SelectionAdapter.MoodItem item);
        void onMoodEdit();
        void onLabelsSelected(List<SelectionAdapter.SelectableItem> items);
        void onLabelsEdit();
    }

}
