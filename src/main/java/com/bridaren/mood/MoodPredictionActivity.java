/*
 * Two-step consent screen that a caller starts for a result: the first flipper page shows terms
 * whose checkbox gates the next button, and the second page lets the user pick a prediction
 * language. Pressing next on the first page flips forward; on the second it stores the chosen
 * language, optionally switches prediction on, and finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED from either page. The listeners share only the flipper position, the next
 * button, the radio group and the ARG_SET_PREF flag read at creation.
 */
package com.bridaren.mood;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.FontManager;

public class MoodPredictionActivity extends AppCompatActivity {

    /**
     * True whenever the launching intent carries ARG_SET_PREF at all; the extra's value is never
     * read, so even a false value turns this on.
     */
    private boolean setPrefRequested = false;
    private ViewFlipper flipper;
    private Button nextButton;
    private View termsContainer;
    private RadioGroup localeGroup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mood_prediction);

        if (getIntent() != null && getIntent().hasExtra("ARG_SET_PREF"))
            setPrefRequested = true;

        flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        // Animations are set before any showNext call so the forward flip slides in from the
        // right.
        flipper.setInAnimation(this, R.anim.slide_in_from_right);
        flipper.setOutAnimation(this, R.anim.slide_out_to_left);

        localeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Only RadioButton children get the regular font; any other view inside the group is
        // skipped.
        for (int i = 0; i < localeGroup.getChildCount(); i++) {
            if (localeGroup.getChildAt(i) instanceof RadioButton)
                ((RadioButton) localeGroup.getChildAt(i)).setTypeface(FontManager.getRegularTypeface(getAssets()));
        }

        termsContainer = findViewById(R.id.termsContainer);

        ((TextView) findViewById(android.R.id.title)).setTypeface(FontManager.getMediumTypeface(getAssets()));
        ((TextView) findViewById(R.id.termsText)).setTypeface(FontManager.getRegularTypeface(getAssets()));
        Button cancelButton = (Button) findViewById(android.R.id.button1);
        nextButton = (Button) findViewById(android.R.id.button2);
        cancelButton.setTypeface(FontManager.getMediumTypeface(getAssets()));
        nextButton.setTypeface(FontManager.getMediumTypeface(getAssets()));

        CheckBox termsCheck = (CheckBox) findViewById(R.id.termsCheck);
        termsCheck.setTypeface(FontManager.getRegularTypeface(getAssets()));
        termsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton(isChecked);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (flipper.getDisplayedChild()) {
                    case 0:
                        flipper.showNext();
                        // INVISIBLE rather than GONE keeps the terms area's space, so the layout
                        // does not shift on the language page.
                        termsContainer.setVisibility(View.INVISIBLE);
                        nextButton.setText(R.string.select);
                        // The chevron is removed because on the second page the button confirms
                        // rather than advances.
                        nextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                        break;
                    case 1:
                        // A checked id other than the two known buttons, including -1 when nothing
                        // is checked, stores no language but still finishes with RESULT_OK below.
                        switch (localeGroup.getCheckedRadioButtonId()) {
                            case R.id.enUS:
                                AppPrefs.PredictPrefs.setPredictLang(MoodPredictionActivity.this, "enUS");
                                break;
                            case R.id.enUK:
                                AppPrefs.PredictPrefs.setPredictLang(MoodPredictionActivity.this, "enUK");
                                break;
                        }
                        // Prediction is switched on only for callers that asked with ARG_SET_PREF,
                        // such as the onboarding switch, so that switch ends up on only after the
                        // user accepts here.
                        if (setPrefRequested) {
                            AppPrefs.PredictPrefs.setPredict(MoodPredictionActivity.this, true);
                        }
                        setResult(RESULT_OK, new Intent());
                        finish();
                        break;
                }
            }
        });

        // Runs after nextButton is assigned and its listener set, so the screen opens with next
        // disabled until the terms box is checked.
        updateNextButton(false);
    }

    /**
     * Sets the enabled state and rebuilds the trailing chevron on every call, tinted with the
     * platform dark background when enabled and with a fixed parsed colour when disabled.
     */
    private void updateNextButton(boolean enable) {
        nextButton.setEnabled(enable);
        Drawable nextIcon = getDrawable(R.drawable.ic_chevron_right).mutate();
        DrawableCompat.setTint(nextIcon,
                enable ? getResources().getColor(android.R.color.background_dark) : Color.parseColor("#80323232"));
        nextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextIcon, null);
    }
}
