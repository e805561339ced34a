package com.lantanix.android.iap;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Class extends a {@link IAPTaskProductsFetch} by test product IDs if the application operates in test environment.
 */
class IAPTaskTestProductsFetch extends IAPTaskProductsFetch {

    private static final String TAG = IAPTaskTestProductsFetch.class.getSimpleName();
    /**
     * Creates {@link IAPTaskTestProductsFetch} instance.
     * @param iabHelperHolder The IAB helper instance holder.
     */
    public IAPTaskTestProductsFetch(final IabHelperHolder iabHelperHolder) {
        super(iabHelperHolder);
    }

    /**
     * Extends a {@link IAPTaskProductsFetch#getDetailsFromInventory} method with test product IDs available on dedicated test environment.
     * @param products The in-out list with updated {@link IAPProduct} list.
     * @param purchases The in-out list of excisting purchases.
     * @param mobComProducts The product list fetched from mobile communication server.
     * @param inventory The product inventory fetched from Google Play service.
     */
    @Override
    protected void getDetailsFromInventory(final List<IAPProduct> products,
                                           final Map<String, IAPPurchase> purchases,
                                           final List<MobCom.InAppProduct> mobComProducts,
                                           final Inventory inventory) {
        // Server products are merged first. The fixed Google Play test IDs are then appended to
        // the same collections.
        super.getDetailsFromInventory(products, purchases, mobComProducts, inventory);
        final String[] testIDs = { "android.test.purchased",
                "android.test.canceled",
                "android.test.refunded",
                "android.test.item_unavailable" };
        // Google Play static test products are always added, along with any purchases of them in the inventory
        for (final String testId : testIDs) {
            // Test products are added without SkuDetails and regardless of what the server or
            // inventory returned, so they appear in every successful fetch made by this class.
            final IAPProduct product = new IAPProduct(testId);
            products.add(product);
            // A test purchase replaces any entry under the same ID that the server merge put in
            // the map.
            final Purchase purchase = inventory.getPurchase(testId);
            if (purchase != null) {
                final IAPPurchase iapPurchase = new IAPPurchase(purchase);
                purchases.put(testId, iapPurchase);
                Log.d(TAG, "Purchase fetched from inventory: " + iapPurchase);
            }
        }
    }
}
