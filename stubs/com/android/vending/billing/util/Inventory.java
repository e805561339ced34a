// Stand-in for com.android.vending.billing.util.Inventory (Google Play billing helper, not
// reachable): SKU details and owned purchases by SKU; the stand-in IabHelper fills in details only.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    public Iterator<Purchase> getPurchaseIterator() {
        return mPurchaseMap.values().iterator();
    }
}
