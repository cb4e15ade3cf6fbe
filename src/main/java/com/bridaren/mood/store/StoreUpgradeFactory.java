/*
 * Always returns a GooglePlayUpgrade, passing its arguments through unchanged.
 */
package com.bridaren.mood.store;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StoreUpgradeFactory {

    @Nullable
    public static StoreUpgrade create(Context context, boolean isPro,
                                      @NonNull StoreUpgrade.UpgradeListener listener) {
        return new GooglePlayUpgrade(context, isPro, listener);
    }
}
