/*
 * Shows the pro upgrade offer and drives the purchase through a StoreUpgrade, which reports back
 * through the UpgradeListener callbacks below. onCreate builds the store with the pro flag read
 * from HashedPrefs and starts its setup. The callbacks then fill in the price, the sale line and
 * the status. Purchase results reach the store through onActivityResult, and the store is disposed
 * in onDestroy.
 */
package com.bridaren.mood;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.store.StoreUpgrade;
import com.bridaren.mood.store.StoreUpgradeFactory;
import com.bridaren.mood.util.HashedPrefs;

/**
 * The pro upgrade screen.
 */
public class UpgradeActivity extends AppCompatActivity implements StoreUpgrade.UpgradeListener {

    private StoreUpgrade store;
    private TextView priceView;
    private TextView saleView;
    private View buyButton;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        priceView = (TextView) findViewById(R.id.upgradePrice);
        saleView = (TextView) findViewById(R.id.upgradeSale);
        buyButton = findViewById(R.id.upgradeBuy);
        statusView = (TextView) findViewById(R.id.upgradeStatus);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store is assigned a few lines below, but a click can only arrive after onCreate
                // has returned, so it is already set.
                store.purchase(UpgradeActivity.this, "com.bridaren.mood.pro2016");
            }
        });
        store = StoreUpgradeFactory.create(this, HashedPrefs.loadFlag(this), this);
        store.setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store gets the first look at every result, and only codes it does not claim go on to
        // the default handling.
        if (!store.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, while the activity it was created with is still alive.
        store.dispose();
        super.onDestroy();
    }

    @Override
    public void onPriceLoaded(String price, boolean hasSale, String discount) {
        priceView.setText(price);
        if (hasSale) {
            // The sale text is filled only when there is a sale, and the view is hidden otherwise.
            saleView.setText(getString(R.string.upgrade_sale, discount));
        }
        saleView.setVisibility(hasSale ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStatusChanged() {
        // The pro state is read again from HashedPrefs rather than passed in, so a completed
        // purchase disables the buy button.
        boolean pro = HashedPrefs.loadFlag(this);
        statusView.setText(pro ? R.string.upgrade_status_pro : R.string.upgrade_status_free);
        buyButton.setEnabled(!pro);
    }

    @Override
    public void onPurchaseCompleted() {
        statusView.setText(R.string.upgrade_purchase_completed);
    }

    @Override
    public void onError() {
        statusView.setText(R.string.upgrade_error);
    }
}
