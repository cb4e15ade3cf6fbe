/*
 * Lets the user write or edit one journal entry (its text, date and time, mood, and label ids) and
 * stores it through JournalRepository and JournalLabelDao. onCreate loads an existing journal when
 * the intent carries an id, builds the views, and copies that journal into the shared fields mood,
 * moodComputedBy, labelIds, calendar and textEdited. Text changes, KeyboardFragment callbacks and
 * the date and time pickers all set textEdited. canSave(), derived from it, drives the home icon,
 * the save menu item and the autosave in onPause. The activity is also the Runnable posted on its
 * Handler to debounce mood prediction, which classifies on an AsyncTask and writes the result back
 * into mood on the main thread.
 */
package com.bridaren.mood;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.custom.KeyboardHeightProvider;
import com.bridaren.mood.custom.SelectionAdapter.LabelItem;
import com.bridaren.mood.custom.SelectionAdapter.MoodItem;
import com.bridaren.mood.custom.SelectionAdapter.SelectableItem;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.fragment.KeyboardFragment;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.MoodPredictor;
import com.bridaren.mood.util.TextCounter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implementing Runnable lets this one instance serve as the handler's debounce token, so
 * removeCallbacks(this) cancels every pending prediction in one call.
 */
public class EditorActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogActionListener, KeyboardFragment.KeyboardListener, Runnable {

    /**
     * Request codes tell which screen or dialog a result belongs to; the delay is how long typing
     * must pause before a prediction runs.
     */
    private final int DISCARD_REQUEST_CODE = 24;
    private final int PREDICTION_REQUEST_CODE = 25;
    private final int DEBOUNCE_DELAY_MS = 700;

    private final String TAG = "EditorActivity";

    private Handler handler;

    private Toolbar toolbar;

    private ImageView emptyImage, emotionImage;

    private View tabEmotion, tabActivity, tabKeyboard, tabEmotionButton, dateLayout;
    private View rippleView, rootView, dateIcon, keyboardContainer;
    private EditText editText;
    private ScrollView scrollView;

    private TextView counterText, dateText, activityCounterText;

    private int homeIconRes = 0;

    /**
     * Together with mood == 999, this gates predictMoodFromText: prediction only runs while it is
     * false or no mood is stored.
     */
    private boolean moodSet;
    // 999 means no mood set
    private int mood = Journal.MOOD_NONE;
    // 0: not computed, 1: predicted, 2: picked by the user
    private int moodComputedBy = Journal.MOOD_NOT_COMPUTED;
    /**
     * Replaced by the journal's list in populateFromJournal, rebuilt by onLabelsSelected, pruned
     * of deleted labels in onResume, and written as the full label set in saveJournal.
     */
    private ArrayList<Long> labelIds = new ArrayList<>();

    /**
     * Last emotion drawable shown, or 0 for none, so the ripple plays only when the icon actually
     * changes.
     */
    private int moodIconRes = 0;

    private Journal journal;

    private KeyboardFragment keyboardFragment;
    private KeyboardHeightProvider keyboardHeightProvider;
    private MoodPredictor moodPredictor;

    /**
     * Holds the entry's date and time; the pickers change its fields in place and saveJournal
     * reads getTime().
     */
    private Calendar calendar;

    private boolean countByCharacter = false;
    /**
     * Unsaved-change flag. Despite its name it is also set by mood, label and date changes, and
     * saving or discarding clears it.
     */
    private boolean textEdited = false;
    private boolean autoPredictMood = false;

    /**
     * Set just before opening the label or prediction screen so onPause skips the autosave;
     * onResume clears it.
     */
    private boolean openingOtherScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Order matters: setText in populateFromJournal fires the text watcher, which posts on
        // handler, and populateFromJournal writes into views that initViews must have created.
        initHandler();
        loadJournalFromIntent();
        initViews();
        populateFromJournal();
    }

    private void initHandler() {
        handler = new Handler();
    }

    /**
     * Leaves journal null when the extra is missing or null or the repository returns nothing, and
     * the editor then treats the entry as new.
     */
    private void loadJournalFromIntent() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("ARG_JID")) {
                String jid = getIntent().getStringExtra("ARG_JID");
                if (jid != null) {
                    Journal journal = JournalRepository.getInstance(this).getJournalById(jid, true);
                    if (journal != null)
                        this.journal = journal;
                }
            }
        }
    }


    private void initViews() {
        // init prediction model
        moodPredictor = MoodPredictor.getInstance(this);

        rootView = findViewById(R.id.root);
        rippleView = findViewById(R.id.ripple);

        dateText = (TextView) findViewById(R.id.textViewDate);
        dateText.setTypeface(FontManager.getRegularTypeface(getAssets()));

        // Starts at the current moment; populateFromJournal overwrites it with the stored date for
        // an existing entry.
        calendar = Calendar.getInstance();

        updateDateText();

        // The edit text must exist before updateCounter and updateHomeIcon, which both read it.
        initEditText();

        counterText = (TextView) findViewById(R.id.textViewCounter);
        counterText.setTypeface(FontManager.getRegularTypeface(getAssets()));

        updateCounter();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs after setSupportActionBar because it sets the indicator on that action bar.
        updateHomeIcon();

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        dateLayout = findViewById(R.id.linearDate);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        dateIcon = findViewById(R.id.dateIcon);

        initTabs();

    }

    private void initTabs() {
        tabEmotion = findViewById(R.id.tabEmotion);
        tabEmotionButton = findViewById(R.id.tabEmotionButton);
        tabActivity = findViewById(R.id.tabActivity);
        tabKeyboard = findViewById(R.id.tabKeyboard);

        // The button selects the tabEmotion view rather than itself, then opens page 0 of the
        // keyboard fragment; the activity tab opens page 1.
        tabEmotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabEmotion);
                showKeyboardPage(0);
            }
        });

        tabActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(v);
                showKeyboardPage(1);
            }
        });

        tabKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabKeyboard);
                hideKeyboard();
                UIUtil.showKeyboard(EditorActivity.this, editText);
            }
        });

        activityCounterText = (TextView) findViewById(R.id.activityCounter);
        activityCounterText.setTypeface(FontManager.getMediumTypeface(getAssets()));

        emptyImage = (ImageView) findViewById(R.id.imageViewEmpty);
        emotionImage = (ImageView) findViewById(R.id.imageViewEmotion);

        keyboardContainer = findViewById(R.id.keyboard);

        keyboardFragment = KeyboardFragment.newInstance(this);
        // The fragment replaces whatever is in the keyboard container; commit is asynchronous, so
        // the fragment is not attached yet when the lines below run.
        getSupportFragmentManager().beginTransaction().replace(R.id.keyboard, keyboardFragment).commit();

        // Besides hiding the panel, this marks the keyboard tab selected and puts the window into
        // resize mode.
        setKeyboardVisible(false);

        // Forwards each measured system keyboard height to the fragment, which can then size its
        // panel to match.
        keyboardHeightProvider = new KeyboardHeightProvider(this, rootView, new KeyboardHeightProvider.KeyboardHeightListener() {
            @Override
            public void onKeyboardHeightChanged(int height) {
                if (keyboardFragment != null) {
                    keyboardFragment.setKeyboardHeight(height);
                }
            }
        });
    }

    private boolean isKeyboardVisible() {
        return keyboardContainer != null && keyboardContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * While the custom panel is shown, focus moves from the edit text to the root view and the
     * window uses ADJUST_NOTHING so it does not resize. Hiding the panel restores ADJUST_RESIZE,
     * so the layout shrinks above the system keyboard.
     */
    private void setKeyboardVisible(boolean visible) {

        if (editText != null) {
            if (visible) {
                editText.clearFocus();
                rootView.requestFocus();
                UIUtil.hideKeyboard(EditorActivity.this, editText);

            }
        }

        if (visible) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            // mark the keyboard tab as selected
            selectTab(tabKeyboard);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (keyboardContainer != null) {
            keyboardContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Clears all three tabs and then selects the given one; passing null leaves every tab
     * unselected.
     */
    private void selectTab(@Nullable View view) {
        if (tabEmotion != null) {
            tabEmotion.setSelected(false);
        }
        if (tabActivity != null) {
            tabActivity.setSelected(false);
        }
        if (tabKeyboard != null) {
            tabKeyboard.setSelected(false);
        }

        if (view != null) {
            view.setSelected(true);
        }
    }

    /**
     * Does nothing for a new entry. setText fires the text watcher, which sets textEdited and
     * schedules a prediction, so textEdited is reset to false afterwards and a freshly loaded
     * journal does not count as an unsaved change.
     */
    private void populateFromJournal() {
        if (journal != null) {

            // populate UI
            editText.setText(journal.getText());
            calendar.setTime(journal.getDateOfJournal());

            updateDateText();

            textEdited = false;

            updateHomeIcon();

            mood = journal.getMood();
            updateMoodUi();

            labelIds = journal.getLabelIds();
            updateLabelCounter();

            moodComputedBy = journal.getMoodComputedBy();
            // Derived only after mood has been read from the journal; any stored mood other than
            // 999 counts as set.
            moodSet = mood != Journal.MOOD_NONE;

            updateCounter();

            // Entries with a non-zero social value lock the date and text. saveJournal then keeps
            // the stored text because the edit text is disabled.
            if (journal.getSocial()!=0){
                dateIcon.setVisibility(View.GONE);
                dateLayout.setEnabled(false);
                editText.setEnabled(false);
                editText.setBackgroundColor(Color.TRANSPARENT);
                editText.setTextColor(getResources().getColor(R.color.grey_500));
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PREDICTION_REQUEST_CODE:
                moodSet = mood != Journal.MOOD_NONE || moodComputedBy != Journal.MOOD_NOT_COMPUTED;
                // try to predict the mood if any text exists, once onResume (which runs after
                // this) has read the preference the prediction screen may have turned on
                handler.post(this);
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        openingOtherScreen = false;

        // Re-read on every resume instead of once, so both flags follow the current preference and
        // default locale.
        autoPredictMood = AppPrefs.PredictPrefs.isPredict(this);
        countByCharacter = TextCounter.isCjkLocale(Locale.getDefault());

        if (keyboardFragment != null) {
            keyboardFragment.refreshLabels();
            keyboardFragment.setMoodEditHidden(AppPrefs.PredictPrefs.isPredict(this));
            // remove deleted labels
            LabelManager manager = LabelManager.getInstance(this);
            // Walking backwards keeps removals from shifting indices not yet visited; remove(Long)
            // removes by value, the first equal element.
            for (int i = labelIds.size() - 1; i >= 0; i--) {
                if (manager.getLabel(labelIds.get(i)) == null) {
                    labelIds.remove(labelIds.get(i));
                }
            }
            updateLabelCounter();
            // The second argument is true unless the user picked the mood, which matches what
            // updateMoodUi passes to setSelectedMood.
            keyboardFragment.restoreSelection(mood, moodComputedBy != Journal.MOOD_COMPUTED_BY_HUMAN, labelIds);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels a pending debounced prediction so it does not run while the activity is paused.
        if (handler != null) {
            handler.removeCallbacks(this);
        }

        // save the journal in database if one is done editing
        if (canSave() && !openingOtherScreen) {
            saveJournal(false);
        }

        // Also reselects the keyboard tab, so the editor comes back with the custom panel closed.
        setKeyboardVisible(false);

    }

    @Override
    public void onBackPressed() {
        // Back closes the custom panel first; only a second press leaves the activity.
        if (keyboardFragment != null && isKeyboardVisible()) {
            setKeyboardVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidation, and updateHomeIcon always invalidates it, so
        // the save item's visibility follows canSave().
        menu.clear();
        getMenuInflater().inflate(R.menu.edit, menu);
        // conditionally enable save option
        menu.findItem(R.id.save).setVisible(canSave());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                if (canSave()) {
                    saveJournal(true);
                } else {
                    // Save with nothing to save just closes the screen.
                    finish();
                }
                break;
            case android.R.id.home:
                // With unsaved changes, home asks for confirmation; onPositiveClick with
                // DISCARD_REQUEST_CODE then discards.
                if (canSave()) {
                    ConfirmDialogFragment.newInstance(getResources().getString(R.string.discard),
                            getResources().getString(R.string.discard_msg), R.string.discard, android.R.string.cancel,
                            this, null, DISCARD_REQUEST_CODE).show(getSupportFragmentManager(), "alert");
                } else {
                    discardAndClose();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initEditText() {

        editText = (EditText) findViewById(R.id.editText);
        // Touching the text closes the custom panel; returning false lets the EditText still
        // handle the touch and place the cursor.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setKeyboardVisible(false);
                }
                return false;
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change marks the entry unsaved and restarts the debounce, so run()
                // predicts 700 ms after the last change.
                textEdited = true;
                updateHomeIcon();

                // schedule prediction after a delay
                handler.removeCallbacks(EditorActivity.this);
                handler.postDelayed(EditorActivity.this, DEBOUNCE_DELAY_MS);

                if (countByCharacter) {
                    // if cjk, update the character counter in real time since cjk doesnt support spaces
                    updateCounter();
                } else {
                    // for other locales, count by spaces
                    String latestChar = s.toString().substring(start, start + count);
                    if (before > 0 && count == 0 || latestChar.equals(" ") || latestChar.equals(".")
                            || latestChar.equals(",") || latestChar.equals("?") || latestChar.equals("!")
                            || latestChar.equals("\n") || latestChar.equals("\t")) {
                        updateCounter();
                        // update prediction
                        handler.post(EditorActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(watcher);
    }

    /**
     * homeIconRes caches the current icon so the drawable is rebuilt only when the state flips: a
     * back arrow when nothing can be saved, a close icon when something can.
     */
    private void updateHomeIcon() {
        // switch the home icon between back and close
        if (!canSave()) {
            if (homeIconRes != R.drawable.ic_arrow_back) {
                homeIconRes = R.drawable.ic_arrow_back;
                Drawable drawable = getDrawable(homeIconRes);
                drawable.mutate();
                DrawableCompat.setTint(drawable, getResources().getColor(R.color.black));
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            }
        } else {
            if (homeIconRes != R.drawable.ic_close) {
                homeIconRes = R.drawable.ic_close;
                Drawable drawable = getDrawable(homeIconRes);
                drawable.mutate();
                DrawableCompat.setTint(drawable, getResources().getColor(R.color.black));
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            }
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Needs unsaved changes plus either text or a mood. For example, a new entry whose text was
     * typed and then cleared, with mood 999, gives false, so it is neither saved nor offered for
     * saving.
     */
    private boolean canSave() {
        return editText != null && textEdited && (editText.getText().toString().length() > 0
                || mood != Journal.MOOD_NONE);
    }

    private void saveJournal(boolean closeAfterSave) {
        if (canSave()) {

            String text = editText.getText().toString();
            // An unset mood (999) is stored as 0 and an uncomputed source (0) as 2, so the stored
            // journal always has both values.
            int mood = this.mood == Journal.MOOD_NONE ? Journal.MOOD_NEU : this.mood;
            int computedBy = moodComputedBy == Journal.MOOD_NOT_COMPUTED ? Journal.MOOD_COMPUTED_BY_HUMAN : moodComputedBy;
            Date date = calendar.getTime();

            // A journal without an id is treated as new, just like having no journal at all.
            if (journal == null || journal.getJId() == null) {
                // new journal
                Journal journal = Journal.createNewJournal(text, date,
                        TimeZone.getDefault().getOffset(new Date().getTime()),
                        mood, computedBy);
                JournalRepository.getInstance(this).addJournal(journal);
                this.journal = journal;

                // Listeners receive the action INSERT or UPDATE with the journal id in the extra
                // JID.
                Intent insert_intent = new Intent("INSERT");
                insert_intent.putExtra("JID", journal.getJId());
                sendBroadcast(insert_intent);

            } else {
                // A disabled edit text marks a locked entry, whose stored text is kept instead of
                // the field's content.
                if (editText.isEnabled() == false){
                    text = journal.getText();
                }
                // update the current journal instance
                Journal.updateJournal(journal, text, date, TimeZone.getDefault()
                                .getOffset(new Date().getTime()), mood, computedBy);
                JournalRepository.getInstance(this).updateJournal(journal);

                Intent update_intent = new Intent("UPDATE");
                update_intent.putExtra("JID", journal.getJId());
                sendBroadcast(update_intent);

            }
            ErrorNotifier.showToast(this.getApplicationContext(), 0);
            // save labels separately
            JournalLabelDao labelDao = JournalLabelDao.getInstance(this);
            // Deleting all links and then inserting each id makes the stored label set exactly
            // equal labelIds, duplicates included.
            labelDao.deleteJournalLabels(journal.getJId());
            for (Long item : labelIds) {
                labelDao.insertJournalLabel(journal.getJId(), item);
            }


            // refresh journal instance with the saved ones
            this.journal = JournalRepository.getInstance(this).getJournalById(journal.getJId(), true);

            // mark the document as is saved
            textEdited = false;

            if (closeAfterSave) {
                setResult(RESULT_OK);
                finish();
            } else {
                // populate from journal again
                populateFromJournal();
                updateHomeIcon();
            }
        }

    }

    private void discardAndClose() {
        textEdited = false;
        finish();
    }

    /**
     * Works only while auto prediction is on and no mood is set or stored. Text longer than 3
     * characters is classified in the background: "abcd" is classified, while "abc" clears the
     * mood back to 999 and keeps moodComputedBy only if the user had picked it, otherwise
     * resetting it to 0.
     */
    private void predictMoodFromText() {

        if (editText != null && autoPredictMood) {
            String text = editText.getText().toString();
            if (!moodSet || mood == Journal.MOOD_NONE) {
                if (text.length() > 3) {
                    // try to predict on background thread
                    new AsyncTask<String, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(String... params) {
                            if (params.length > 0) {
                                try {
                                    return moodPredictor.classify(params[0]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer predictedMood) {
                            super.onPostExecute(predictedMood);
                            // onPostExecute runs on the main thread, so the views can be updated
                            // here.
                            if (predictedMood != null) {
                                mood = predictedMood;
                                moodComputedBy = Journal.MOOD_COMPUTED_BY_BOT;

                                updateMoodUi();
                            }
                        }
                    }.execute(text);

                } else {
                    mood = Journal.MOOD_NONE;
                    moodComputedBy = moodComputedBy == Journal.MOOD_COMPUTED_BY_HUMAN ? moodComputedBy : Journal.MOOD_NOT_COMPUTED;

                    updateMoodUi();
                }
            }
        }
    }

    /**
     * Word and character counts both come from TextCounter and each is formatted through its own
     * plural resource; the two strings are joined with ", ".
     */
    private void updateCounter() {
        if (counterText != null && editText != null) {
            int words = TextCounter.countWords(editText.getText().toString());
            int characters = TextCounter.getCharCount(editText.getText().toString());
            counterText.setText(String.format("%s, %s",
                    String.format(getResources().getQuantityString(R.plurals.words, words), words),
                    String.format(getResources().getQuantityString(R.plurals.characters, characters), characters)));

        }
    }

    private void updateDateText() {
        if (dateText != null) {
            // Locale.US only affects the joining format; the date and time parts come from
            // DateUtils and the time format preference.
            dateText.setText(String.format(Locale.US, "%s %s",
                    DateUtils.formatDate(calendar.getTime()),
                    DateUtils.formatTimeStyled(calendar.getTime(),
                            AppPrefs.getTimeFormat(this))));
        }
    }

    private void updateLabelCounter() {
        if (activityCounterText != null) {
            int count = labelIds.size();
            // Shows the count up to 9 and "9+" from 10 on; 12 labels, for example, show "9+".
            activityCounterText.setText(count > 9 ? "9+" : String.valueOf(count));
        }
    }

    /**
     * Moods -2 to 2 map to an icon and a ripple background. Any other value, including 999, leaves
     * both null, which shows the empty image instead.
     */
    private void updateMoodUi() {

        @DrawableRes Integer emotionIconRes = null;
        @DrawableRes Integer rippleRes = null;

        switch (mood) {
            case 2:
                emotionIconRes = R.drawable.sentiment_vpositive;
                rippleRes = R.drawable.ripple_v_pos;
                break;
            case 1:
                emotionIconRes = R.drawable.sentiment_positive;
                rippleRes = R.drawable.ripple_pos;
                break;
            case 0:
                emotionIconRes = R.drawable.sentiment_neutral;
                rippleRes = R.drawable.ripple_neu;
                break;
            case -1:
                emotionIconRes = R.drawable.sentiment_neg;
                rippleRes = R.drawable.ripple_neg;
                break;
            case -2:
                emotionIconRes = R.drawable.sentiment_vneg;
                rippleRes = R.drawable.ripple_v_neg;
                break;
        }


        // update mood selection in UI
        if (keyboardFragment != null) {
            // The fragment is told the mood on every call; the flag is true when the mood was not
            // picked by the user.
            keyboardFragment.setSelectedMood(mood, moodComputedBy != Journal.MOOD_COMPUTED_BY_HUMAN);
        }

        if (emotionIconRes != null) {
            if (moodIconRes != emotionIconRes) {
                // The ripple background is pressed and then released after 300 ms, so the
                // animation plays once, and only when the icon differs from the one last shown.
                rippleView.setBackgroundResource(rippleRes);
                rippleView.setPressed(true);
                rippleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rippleView != null) {
                            rippleView.setPressed(false);
                        }
                    }
                }, 300);
            }

        }
        // Recorded after the comparison above, so the next call compares against this icon.
        moodIconRes = emotionIconRes != null ? emotionIconRes : 0;
        showMoodIcon(emotionIconRes);


    }

    private void showMoodIcon(@DrawableRes @Nullable Integer res) {
        if (emptyImage != null && emotionImage != null) {
            if (res != null) {
                emptyImage.setVisibility(View.GONE);
                emotionImage.setVisibility(View.VISIBLE);
                emotionImage.setImageResource(res);
            } else {
                emptyImage.setVisibility(View.VISIBLE);
                emotionImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMoodSelected(MoodItem item) {
        // Compared before assigning, so picking the same mood again does not mark the entry
        // unsaved. Picking id 999 leaves moodComputedBy and moodSet unchanged.
        boolean edited = this.mood != ((int) item.getId());
        this.mood = (int) item.getId();
        if (mood != Journal.MOOD_NONE) {
            moodComputedBy = Journal.MOOD_COMPUTED_BY_HUMAN;
            moodSet = true;
        }
        updateMoodUi();
        if (edited) {
            textEdited = true;
            updateHomeIcon();
        }
    }

    @Override
    public void onLabelsSelected(List<SelectableItem> items){
        labelIds.clear();
        for (SelectableItem item : items){
            if(item instanceof LabelItem){
                labelIds.add(item.getId());
            }
        }
        updateLabelCounter();

        textEdited = true;
        updateHomeIcon();
    }

    @Override
    public void onLabelsEdit() {
        // Set before starting the activity so the onPause this triggers does not autosave.
        openingOtherScreen = true;
        startActivity(new Intent(EditorActivity.this, LabelActivity.class));
    }

    @Override
    public void onMoodEdit() {
        openingOtherScreen = true;
        Intent intent = new Intent(this, MoodPredictionActivity.class);
        intent.putExtra("ARG_SET_PREF", true);
        // The result comes back through onActivityResult with PREDICTION_REQUEST_CODE.
        startActivityForResult(intent, PREDICTION_REQUEST_CODE);
    }

    private void showKeyboardPage(int page) {
        // Shows the panel before switching pages, so the requested page is the one visible.
        setKeyboardVisible(true);
        if (keyboardFragment != null) {
            keyboardFragment.setFlipperPage(page);
        }
    }

    private void hideKeyboard() {
        setKeyboardVisible(false);
    }


    /**
     * The picker starts at the calendar's current date and uses Calendar's 0-based month both
     * ways. Choosing a date marks the entry edited and then opens the time picker as a second
     * step.
     */
    private void showDatePicker() {
        DatePickerDialog dialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        textEdited = true;
                        updateHomeIcon();
                        updateDateText();
                        showTimePicker();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        dialog.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
        dialog.show(getFragmentManager(), "date");
    }

    private void showTimePicker() {
        TimePickerDialog dialog = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Unlike a date change, a time change marks the entry edited only if there
                        // is text; otherwise textEdited keeps its earlier value.
                        textEdited |= editText.getText().toString().length() > 0;
                        updateHomeIcon();
                        updateDateText();
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        dialog.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
        dialog.show(getFragmentManager(), "time");
    }

    @Override
    public void onPositiveClick(int requestCode, Parcelable object) {
        switch (requestCode) {
            // Only the discard request acts on confirm; cancelling does nothing and leaves the
            // editor as it is.
            case DISCARD_REQUEST_CODE:
                discardAndClose();
                break;

        }
    }

    @Override
    public void onNegativeClick(int requestCode, Parcelable object) {

    }

    @Override
    public void run() {
        predictMoodFromText();
    }
}
