/*
 * Screen with no layout that reads an ARG_MOOD value from its launching intent and stores it as a
 * new journal entry stamped with the current time and the current zone offset. It broadcasts the
 * insert and then finishes immediately, so it never stays on screen whether or not anything was
 * saved.
 */
package com.bridaren.mood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;

import java.util.Date;
import java.util.TimeZone;

public class NewMoodActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("NewMoodActivity", "New Mood activated");
        if (getIntent() != null && getIntent().hasExtra("ARG_MOOD")) {
            // 999 is both the fallback and the skipped value, so an extra that cannot be read as
            // an int saves nothing.
            int mood = getIntent().getIntExtra("ARG_MOOD", Journal.MOOD_NONE);
            if (mood != Journal.MOOD_NONE)
                saveMood(mood);
        }
        finish();
    }

    private void saveMood(final int mood) {
        Journal journal = Journal.createNewJournal("", new Date(), TimeZone.getDefault().getOffset(new Date().getTime()), mood, Journal.MOOD_COMPUTED_BY_HUMAN);
        long id = JournalRepository.getInstance(this).addJournal(journal);
        // A negative id from addJournal means no toast and no broadcast; otherwise an INSERT
        // broadcast carries the new entry's JId for listeners to refresh.
        if (id >= 0) {
            ErrorNotifier.showToast(getApplicationContext(), 0);
            Intent intent = new Intent("INSERT");
            intent.putExtra("JID", journal.getJId());
            sendBroadcast(intent);
        }
    }
}
