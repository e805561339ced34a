// Stand-in for the Google Play in-app billing helper com.android.vending.billing.util.IabHelper
// (Google Play billing is not reachable): setup succeeds, the inventory lists each product it is
// asked about but owns nothing, a purchase flow ends with "billing unavailable" and no purchase,
// and consuming fails as nothing is owned.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException {
        return queryInventory(querySkuDetails, moreItemSkus, null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        // The store's details of each product asked about: its type and, as the store keeps no
        // listing here, its SKU for a title; no price or description is made up.
        Inventory inventory = new Inventory();
        for (int i = 0; querySkuDetails && moreItemSkus != null && i < moreItemSkus.size(); i++) {
            inventory.addSkuDetails(moreItemSkus.get(i), new SkuDetails("inapp", moreItemSkus.get(i)));
        }
        for (int i = 0; querySkuDetails && moreSubsSkus != null && i < moreSubsSkus.size(); i++) {
            inventory.addSkuDetails(moreSubsSkus.get(i), new SkuDetails("subs", moreSubsSkus.get(i)));
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable, cannot purchase " + sku), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, requestCode, listener, extraData);
    }

    /**
     * No purchase activity is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                "Item not owned, cannot consume " + purchase.getSku()));
    }
}
