/*
 * Wraps a billing-library Purchase and exposes its fields under this package's names. Two wrappers
 * count as the same purchase when their purchase tokens match, so they can be stored in sets or
 * maps keyed by token.
 */
package com.lantanix.android.iap;

import com.android.vending.billing.util.Purchase;

public class IAPPurchase {

    private final Purchase mPurchase;

    IAPPurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getProductId() {
        return mPurchase.getSku();
    }

    public String getTransactionId() {
        return mPurchase.getOrderId();
    }

    public String getPurchaseToken() {
        return mPurchase.getToken();
    }

    public String getOriginalJson() {
        return mPurchase.getOriginalJson();
    }

    public String getSignature() {
        return mPurchase.getSignature();
    }

    /**
     * Maps the purchase's item type through fromConstantValue, so an unrecognised type is reported
     * as InApp.
     */
    public IAPProduct.ProductType getProductType() {
        return IAPProduct.ProductType.fromConstantValue(mPurchase.getItemType());
    }

    public String getDeveloperPayload() {
        return mPurchase.getDeveloperPayload();
    }

    /**
     * Package-private access to the wrapped Purchase for code in this package that needs the
     * billing-library object itself.
     */
    Purchase getInnerPurchase() {
        return mPurchase;
    }

    @Override
    public int hashCode() {
        // Derived only from the token, matching equals, so equal purchases hash equally; a null
        // token throws NullPointerException here and in equals.
        return getPurchaseToken().hashCode() * 19;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof IAPPurchase) {
            IAPPurchase other = (IAPPurchase) obj;
            result = getPurchaseToken().equals(other.getPurchaseToken());
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("%s[productID:%s transactionID:%s purchaseToken:%s, developerPayload:%s]",
                IAPPurchase.class.getSimpleName(), getProductId(), getTransactionId(), getPurchaseToken(),
                getDeveloperPayload());
    }
}
