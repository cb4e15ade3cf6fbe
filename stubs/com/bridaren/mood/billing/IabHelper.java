/*
 * Stand-in for Play billing's IabHelper. The store is this app's own catalogue file,
 * <files dir>/stubs/billing/catalogue.json (format in the README): setup succeeds when the file is
 * there (else billing is unavailable), an inventory query gives the title and price of each asked
 * product the catalogue lists and no purchase, and a purchase flow shows the store's message in a
 * dialog and, once it is closed, ends unpaid with a failed result. The key is taken, not read.
 */
package com.bridaren.mood.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private File catalogue() {
        return new File(context.getFilesDir(), "stubs/billing/catalogue.json");
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = catalogue().isFile();
                IabResult result = setupDone ? new IabResult(0, "Setup successful.")
                        : new IabResult(3, "Billing is unavailable: no store catalogue.");
                if (debug) Log.d("IabHelper", result.toString());
                listener.onSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryListener listener) throws IabException {
        if (!setupDone || disposed) {
            throw new IabException("Billing is not set up.");
        }
        final List<String> skus = new ArrayList<>(moreItemSkus);
        skus.addAll(moreSubsSkus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                Inventory inventory = new Inventory();
                try {
                    JSONObject products = new JSONObject(new String(Files.readAllBytes(catalogue().toPath()), StandardCharsets.UTF_8));
                    for (String sku : skus) {
                        JSONObject product = products.optJSONObject(sku);
                        if (querySkuDetails && product != null) {
                            inventory.details.put(sku, new SkuDetails(product.getString("title"), product.getString("price")));
                        }
                    }
                } catch (IOException | JSONException e) {
                    listener.onQueryInventoryFinished(new IabResult(6, "Error reading the catalogue: " + e.getMessage()), null);
                    return;
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener) throws IabException {
        if (!setupDone || disposed) {
            throw new IabException("Billing is not set up.");
        }
        final String message = "This store is a stand-in and takes no payment: nothing was bought.";
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!disposed) {
                            listener.onPurchaseFinished(new IabResult(6, message), null);
                        }
                    }
                })
                .show();
    }

    /**
     * The stand-in's purchase screen is a dialog, not an activity, so no activity result is its.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabException {
        disposed = true;
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }
}
