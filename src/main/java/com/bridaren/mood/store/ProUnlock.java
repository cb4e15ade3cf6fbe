/*
 * Holds the billing values GooglePlayUpgrade uses: the key string passed to IabHelper and the SKU
 * lists for the inventory query. It also turns a purchase's state into the pro flag stored through
 * HashedPrefs.
 */
package com.bridaren.mood.store;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.bridaren.mood.billing.Purchase;
import com.bridaren.mood.util.HashedPrefs;

public class ProUnlock {

    /**
     * Joins the chunks and Base64-decodes them with Android's default flags, returning the decoded
     * bytes as a string in the platform charset.
     */
    public static String getPublicKey() {
        String key = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUF2ZXNjL0UyaTBUZ01t"
                + "VkJoekxFbTUrQm5OL1l3cDZNNVUxczR6dHo2a1F1YVNnM1pPZldRTWxwUkhJMjdoVUtLdWZnR051"
                + "LzFxTzluNVhXT2JxVTNxZUUrSElKZ3pDZ0lMcEV4eWpMVHNMKzFxVHZJMGVkdkR1d1M3QjhpbkVj"
                + "WUNwb0JCQldyYVVmd1B6YUlPMTRJZzM1OWkwWmJqWmdrcWxPQkd4b2hKdWx4S044anh1bUtHcE1V"
                + "Z1hRZ0RzUTZ5ZUxsVHlrMGkrdDd5TEpTZzVQajJXVjQ4d0FqdEJUeklHK2t0aHA0UWxVU2VrcTVt"
                + "NGdSOFRHRTBjQi9TRjZ6bFhZZU52OHVZbWcwamI2SlIxRDBabEhqWkd6VWkvWjJ5eWZBL3RPRGx4"
                + "UHkzUDJGcUlhZGlLKzBPRWttc1dRUWtYU2tXRWNXNmliZUgzbmltN0xmbFFJREFRQUI=";
        // Sanity check on the first characters of the first and last key chunks
        if ("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUF2ZXNjL0UyaTBUZ01t".charAt(0) != 'T'
                || "UHkzUDJGcUlhZGlLKzBPRWttc1dRUWtYU2tXRWNXNmliZUgzbmltN0xmbFFJREFRQUI=".charAt(0) != 'U') {
            throw new RuntimeException("??!!!");
        }
        return new String(base64Decode(key.getBytes()));
    }

    // Salt bytes (placeholder value)
    public static byte[] salt = new byte[20];

    /**
     * GooglePlayUpgrade's inventory listener loops over this list to check purchases and details.
     * The subscription list below is also passed to the query but is empty.
     */
    public static String[] packageNames = new String[]{
            "com.bridaren.mood.pro2016",
    };

    public static String[] subscriptionSkus = new String[]{
    };
    public static String[] promoSkus = new String[]{
    };

    /**
     * State 0 sets the flag true and any other state sets it false, so a later non-zero state for
     * the same SKU clears pro; other SKUs change nothing.
     */
    public static void activatePurchase(Context context, Purchase purchase) {
        String sku = purchase.getSku();
        int state = purchase.getPurchaseState();
        Log.d("", "Activate "+purchase.getSku() + " " + purchase.getPurchaseState());

        if (state == 0) {
            if (sku.equals("com.bridaren.mood.pro2016")) {
                HashedPrefs.saveFlag(context, true);
            }
        } else {
            if (sku.equals("com.bridaren.mood.pro2016")) {
                HashedPrefs.saveFlag(context, false);
            }
        }
    }

    public static byte[] base64Decode(byte[] input) {
        return Base64.decode(input,Base64.DEFAULT);
    }

}
