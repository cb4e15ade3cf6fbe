/*
 * Stand-in for Play billing's Purchase: a product id and its purchase state (0 purchased). The
 * billing stand-in never makes one; only tests do.
 */
package com.bridaren.mood.billing;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
