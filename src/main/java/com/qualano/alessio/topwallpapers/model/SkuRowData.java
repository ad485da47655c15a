/*
 * Copies the SKU id, title, price and description out of a billing-library SkuDetails at
 * construction, along with a billing type supplied by the caller, and exposes them through
 * getters. toString joins the description and the price with a space.
 */
package com.qualano.alessio.topwallpapers.model;

import com.android.billingclient.api.SkuDetails;

public class SkuRowData {

    private String description;
    private String price;
    private String sku;
    private String title;
    private String billingType;

    public SkuRowData(SkuDetails skuDetails, String billingType) {
        this.sku = skuDetails.getSku();
        this.title = skuDetails.getTitle();
        this.price = skuDetails.getPrice();
        this.description = skuDetails.getDescription();
        this.billingType = billingType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the billingType given to the constructor, not a value read from SkuDetails.
     */
    public String getSkuType() {
        return billingType;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        return getDescription() + " " + getPrice();
    }

}
