/*
 * The reminder's "how was your day" prompt: five moods; a pick is stored by NewMoodActivity
 * (ARG_MOOD) and the prompt closes.
 */
package com.bridaren.mood;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SurveyActivity extends AppCompatActivity {

    /**
     * Order matters: the button at index i sends mood i − 2, so the first button (very negative)
     * sends −2, the middle one 0 and the last (very positive) 2.
     */
    private static final int[] BUTTONS = {R.id.mood_v_negative, R.id.mood_negative, R.id.mood_neutral,
            R.id.mood_positive, R.id.mood_v_positive};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        setTitle(R.string.how_was_your_day);
        for (int i = 0; i < BUTTONS.length; i++) {
            // Each pass gets its own final copy, so each listener keeps its own mood rather than
            // the loop counter.
            final int mood = i - 2;
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SurveyActivity.this, NewMoodActivity.class);
                    intent.putExtra("ARG_MOOD", mood);
                    startActivity(intent);
                    // Finishing after startActivity takes the prompt off the back stack, so
                    // leaving NewMoodActivity does not return to it.
                    finish();
                }
            });
        }
    }
}
