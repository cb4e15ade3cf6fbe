package com.bridaren.mood.util;

import android.content.Context;

import com.bridaren.mood.model.Journal;

import com.vader.sentiment.analyzer.SentimentAnalyzer;

import java.io.IOException;

/**
 * Predicts a mood from −2 to 2 out of the VADER analyser's compound score (−1 to 1) for a text.
 */
public class MoodPredictor {
    private static MoodPredictor instance;

    private MoodPredictor() {
    }

    public static MoodPredictor getInstance(Context context) {
        if (instance == null) {
            instance = new MoodPredictor();
        }
        return instance;
    }

    /**
     * VADER counts a compound score within ±0.05 as neutral; beyond ±0.5 gives the strong moods.
     */
    public int classify(String text) throws IOException {
        SentimentAnalyzer analyzer = new SentimentAnalyzer(text);
        analyzer.analyze();
        float compound = analyzer.getPolarity().get("compound");
        if (compound >= 0.5f) {
            return Journal.MOOD_V_POS;
        } else if (compound >= 0.05f) {
            return Journal.MOOD_POS;
        } else if (compound > -0.05f) {
            return Journal.MOOD_NEU;
        } else if (compound > -0.5f) {
            return Journal.MOOD_NEG;
        }
        return Journal.MOOD_V_NEG;
    }
}
