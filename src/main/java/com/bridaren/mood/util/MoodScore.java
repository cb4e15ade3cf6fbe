/*
 * Reduces per-level mood counts to one int score through a single stateless static method.
 */
package com.bridaren.mood.util;

import com.bridaren.mood.model.Journal;

public class MoodScore {

    // Weighted average of mood counts in the range -2..2; 999 marks "no mood" when only questions exist.
    public static int computeMoodAverage(int vNegative, int negative, int neutral, int positive, int vPositive, int question) {
        int computation;
        if (vNegative + negative + neutral +
                positive + vPositive == 0 && question > 0) {
            computation = Journal.MOOD_NONE;
        } else if (vNegative * 2 + negative == positive + vPositive * 2) {
            computation = 0;
        } else {
            // Math.round on the float mean rounds halves upward. Counts 1,0,1,0,2 give 2/4 = 0.5,
            // which becomes 1, while counts 0,1,1,0,0 give -0.5, which becomes 0.
            computation = Math.round((vNegative * -2 + negative * -1 + neutral * 0 +
                    positive * 1 + vPositive * 2) / (float) (vNegative + negative + neutral +
                    positive + vPositive));
        }
        return computation;
    }

}
