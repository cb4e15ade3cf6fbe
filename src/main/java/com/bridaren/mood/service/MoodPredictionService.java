/*
 * When mood prediction is turned on in the preferences, fetches the journals that have no mood,
 * classifies each one's text with MoodPredictor, stores the result flagged as computed by the bot,
 * saves the journal and broadcasts "UPDATE" with its id in the "JID" extra. When it is off,
 * nothing is changed.
 */
package com.bridaren.mood.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.MoodPredictor;

import java.util.ArrayList;

public class MoodPredictionService extends IntentService {

	private final String logTag = "MoodPredictionService";

	public MoodPredictionService() {
		super("");
	}

	public MoodPredictionService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(logTag, "Start Mood prediction service");
		if(AppPrefs.PredictPrefs.isPredict(getApplicationContext())) {
			Log.d(logTag, "End Mood prediction enabled");
			JournalRepository jr = JournalRepository.getInstance(getApplicationContext());
			ArrayList<Journal> journals = jr.getUnmoodedJournals();
			MoodPredictor mp = MoodPredictor.getInstance(getApplicationContext());
			for(Journal journal: journals){
				// Each journal has its own try, so a classify or save failure skips that journal
				// without a broadcast and the loop goes on with the next.
				try {
					int predictedMood = mp.classify(journal.getText());
					journal.setMood(predictedMood, Journal.MOOD_COMPUTED_BY_BOT);
					jr.updateJournal(journal);
					Intent broadcastIntent = new Intent("UPDATE");
					broadcastIntent.putExtra("JID", journal.getJId());
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else{
			Log.d(logTag, "End Mood prediction disabled");
		}
		Log.d(logTag, "End Mood prediction service");
	}
}
