/*
 * Converts dp to pixels, rounding; for example, 10 dp at density 1.5 gives 15.
 */
package com.bridaren.mood.util;

import android.content.Context;

public class DimensionUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
