/*
 * Stand-in for Play billing's SkuDetails: the title and price of one product of the catalogue.
 */
package com.bridaren.mood.billing;

public class SkuDetails {
    private final String title;
    private final String price;

    SkuDetails(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
