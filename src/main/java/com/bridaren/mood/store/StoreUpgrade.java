/*
 * Abstract base for a store-specific upgrade flow. It holds the context, the listener that results
 * are reported to, and two flags. Subclasses set upgraded once a status is known. The constructor
 * is package-private, so subclasses live in this package.
 */
package com.bridaren.mood.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public abstract class StoreUpgrade {

    private final String logTag = "StoreUpgrade";

    protected Context context;
    protected UpgradeListener listener;
    protected boolean upgraded = false;
    protected boolean enabled = false;

    /**
     * Callbacks from the billing flow: a price per product with an optional discount, a status
     * change, a finished purchase, and an error.
     */
    public interface UpgradeListener {
        void onPriceLoaded(String price, boolean hasSale, String discount);
        void onStatusChanged();
        void onPurchaseCompleted();
        void onError();
    }

    public abstract void setup();

    public abstract void purchase(Activity activity, String productId);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void refreshStatus();

    public abstract void dispose();

    StoreUpgrade(Context context, boolean isPro, @NonNull UpgradeListener listener) {
        this.context = context;
        this.listener = listener;
        this.enabled = isPro;
    }

}
