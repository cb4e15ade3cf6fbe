/*
 * Implements StoreUpgrade on top of the IabHelper billing wrapper. setup must run first. It
 * creates the helper and, once setup succeeds, queries the SKUs listed in ProUnlock;
 * inventoryListener then applies owned purchases, reports prices and sale discounts, and marks the
 * store as upgraded. purchase starts the buy flow, whose result comes back through
 * handleActivityResult to purchaseListener. dispose releases the helper and leaves billingHelper
 * null until setup runs again.
 */
package com.bridaren.mood.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.bridaren.mood.billing.IabHelper;
import com.bridaren.mood.billing.IabResult;
import com.bridaren.mood.billing.Inventory;
import com.bridaren.mood.billing.Purchase;
import com.bridaren.mood.billing.SkuDetails;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayUpgrade extends StoreUpgrade {
    private final String logTag2 = "GooglePlayStoreUpgrade";
    private IabHelper billingHelper;
    /**
     * For each SKU in ProUnlock.packageNames, an owned purchase goes to ProUnlock.activatePurchase
     * and loaded details go to onPriceLoaded, so the listener may get one price call per SKU. A
     * failed query triggers no callback and leaves upgraded unchanged.
     */
    private IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(logTag2, "Query inventory");
            if (!result.isFailure()) {
                for (int i = 0; i < ProUnlock.packageNames.length; i++) {
                    String sName = ProUnlock.packageNames[i];
                    Log.i(logTag2, sName + " purchase: " + String.valueOf(inv.hasPurchase(sName)));
                    if (inv.hasPurchase(sName) && inv.getPurchase(sName) != null) {
                        Purchase purchase = inv.getPurchase(sName);
                        if (purchase != null) ProUnlock.activatePurchase(context, purchase);
                    }
                    if (inv.hasDetails(sName)) {
                        SkuDetails d = inv.getSkuDetails(sName);
                        String title = d.getTitle();
                        // A title such as "Pro (-30% off)" yields "30". A title without the marker
                        // gives null, so hasSale is false.
                        String discount = DiscountParser.parseDiscount(title);
                        boolean hasSale = !TextUtils.isEmpty(discount);
                        Log.d(logTag2, "IAP title: " + title + "| Has Sale? " + hasSale);
                        String price = d.getPrice();
                        listener.onPriceLoaded(price, hasSale, discount);
                    }
                }

                listener.onStatusChanged();
                // Set after any successful query, whether or not a purchase exists; refreshStatus
                // relies on it to repeat onStatusChanged.
                upgraded = true;
            }
        }
    };
    /**
     * On success the purchase is recorded before the listener is notified, so onStatusChanged sees
     * the new flag. A failure gives no listener callback here.
     */
    private IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            if (!result.isFailure()) {
                Log.d(logTag2, "Purchased! " + info.getSku());
                ProUnlock.activatePurchase(context, info);
                listener.onStatusChanged();
                listener.onPurchaseCompleted();
                upgraded = true;
            }
        }
    };

    public GooglePlayUpgrade(Context context, boolean isPro, @NonNull UpgradeListener listener) {
        super(context, isPro, listener);
    }

    @Override
    public void setup() {
        billingHelper = new IabHelper(context, ProUnlock.getPublicKey());
        billingHelper.enableDebugLogging(false);
        // Setup completes asynchronously. The inventory query starts only after a successful
        // setup, and a failed setup reports nothing to the listener.
        billingHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        billingHelper.queryInventoryAsync(true, Arrays.asList(ProUnlock.packageNames), Arrays.asList(ProUnlock.subscriptionSkus), inventoryListener);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                        listener.onError();
                    }

                }
            }
        });
    }

    @Override
    public void purchase(Activity activity, String productId) {
        // Only this one SKU starts a flow; any other productId is ignored without calling the
        // listener.
        if (productId.equals("com.bridaren.mood.pro2016")) {
            try {
                // 1121 is the request code that the activity result carries back into
                // handleActivityResult.
                billingHelper.launchPurchaseFlow(activity, productId, 1121, purchaseListener);
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
                listener.onError();
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper decides whether this result belongs to its purchase flow and returns that as
        // the boolean.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        // A null helper is skipped, so dispose before setup, or a second dispose, only clears the
        // field.
        if (billingHelper != null)
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        billingHelper = null;
    }

    @Override
    public void refreshStatus() {
        // Stays silent until a query or purchase has succeeded, then repeats onStatusChanged on
        // each call.
        if (upgraded) {
            listener.onStatusChanged();
        }
    }

    private static class DiscountParser {
        // Matches a sale marker such as "(-30% off)" in the product title
        static Pattern percentPattern = Pattern.compile("\\((-(\\d+)%\\s\\w+)\\)");

        @Nullable
        static String parseDiscount(String title) {
            // find searches anywhere in the title, and group 2 holds only the digits, so "(-15%
            // sale)" gives "15". The marker needs exactly one whitespace character after % and
            // then a word.
            Matcher m = percentPattern.matcher(title);
            if (m.find()) {
                String match = m.group(2);
                if (TextUtils.isDigitsOnly(match)) {
                    return match;
                }
            }
            return null;
        }
    }


}
