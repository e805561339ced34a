package com.lantanix.android.iap;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a products fetch flow.
 * A products fetch flow is a group of the following operations
 * <OL>
 *     <LI>1. Fetch user account information</LI>
 *     <LI>2. Fetch policies</LI>
 *     <LI>3. Fetch available in-app products and any unfinished purchases exiting on customer's account - THIS CLASS IS RESPONSIBLE FOR IMPLEMENTING THIS TASK</LI>
 *     <LI>4. Start purchase product production process</LI>
 *     <LI>5. Launch purchase flow to purchase product</LI>
 *     <LI>6. Notify server about purchase (purchase confirmation)</LI>
 *     <LI>7. Consume product purchase (consume confirmation, so the product will be available for purchase again)</LI>
 * </OL>
 */
class IAPTaskProductsFetch {
    private static final String TAG = IAPTaskProductsFetch.class.getSimpleName();
    private final IabHelperHolder mIabHelperHolder;

    /**
     * The constructor.
     * @param iabHelperHolder The IAB helper instance holder.
     */
    public IAPTaskProductsFetch(final IabHelperHolder iabHelperHolder) {
        mIabHelperHolder = iabHelperHolder;
    }

    /**
     * Fetches available in-app products that can be purchased for a logged in in-app customer
     * and any unfinished purchases that exists on customer's account.
     * It blocks executing thread until fetch operation is done.
     * @param products A result list to which available in-app products are added.
     * @param purchases A result map of unfinished purchases.
     * @throws InterruptedException The executing threads was interrupted.
     * @throws HTServerException The server error was reported during the fetch operation.
     * @throws IAPException The Google Play error occurred.
     */
    public void fetchProducts(final List<IAPProduct> products, final Map<String, IAPPurchase> purchases) throws InterruptedException, HTServerException, IAPException {
        // Blocks until the server answers. A server error propagates as HTServerException before
        // Google Play is queried.
        final List<MobCom.InAppProduct> mobComProducts = fetchProductsFromServer();
        Log.d(TAG, "Number of products fetched from server: " + mobComProducts.size());
        // With no server products, Google Play is not queried at all. Both out-parameters stay as
        // the caller passed them, and the test-product additions in the subclass are skipped too.
        if (mobComProducts.size() > 0) {
            final ArrayList<String> productIDs = new ArrayList<>(mobComProducts.size());
            for (final MobCom.InAppProduct mobComProduct : mobComProducts) {
                productIDs.add(mobComProduct.productID);
            }
            final Inventory inventory = getInventoryFromPlayService(productIDs);
            getDetailsFromInventory(products, purchases, mobComProducts, inventory);
        }
    }

    /**
     * Merges {@link com.android.vending.billing.util.SkuDetails} and {@link com.android.vending.billing.util.Purchase} from inventory with in-app product information from mobile communication server.
     * The results will be added to <code>products</code> list and <code>purchases</code> map.
     * @param products The in-out list with updated {@link IAPProduct} list.
     * @param purchases The in-out list of excisting purchases.
     * @param mobComProducts The product list fetched from mobile communication server.
     * @param inventory The product inventory fetched from Google Play service.
     */
    protected void getDetailsFromInventory(final List<IAPProduct> products,
                                           final Map<String, IAPPurchase> purchases,
    final List<MobCom.InAppProduct> mobComProducts,
    final Inventory inventory) {
        // Results are appended to the caller's collections, which are never cleared. Products
        // missing details in the inventory are left out of the product list, but their pending
        // purchases are still recorded.
        for (final MobCom.InAppProduct product : mobComProducts) {
            Log.d(TAG, String.format("Product hasDetails:%b hasPurchase:%b id:%s", inventory.hasDetails(product.productID), inventory.hasPurchase(product.productID), product.productID));
            if (inventory.hasDetails(product.productID)) {
                final SkuDetails skuDetails = inventory.getSkuDetails(product.productID);
                final IAPProduct iapProduct = new IAPProduct(product, skuDetails);
                products.add(iapProduct);
            } else {
                Log.w(TAG, "Cannot retrieve product details for: " + product.productID);
            }
            // Purchases are keyed by product ID. A repeated ID in the server list overwrites the
            // earlier entry.
            final Purchase purchase = inventory.getPurchase(product.productID);
            if (purchase != null) {
                final IAPPurchase iapPurchase = new IAPPurchase(purchase);
                purchases.put(product.productID, iapPurchase);
                Log.d(TAG, "Purchase fetched from inventory: " + iapPurchase);
            }
        }
    }

    /**
     * Fetches in-app purchases from Google Play service.
     * @param productIDs IDs of all products available for in-app purchase on Google Play Store.
     * @return The list of in-app purchases (can be empty if no purchase was done for Products with specified IDs).
     * @throws IAPException The Google Play error occurred
     * @throws InterruptedException The executing threads was interrupted.
     */
    public Map<String, IAPPurchase> fetchPurchases(final List<String> productIDs) throws IAPException, InterruptedException {
        Log.d(TAG, "Fetching purchases from Google Play service");
        // Unlike fetchProducts, this queries Google Play with the given IDs even when the list is
        // empty.
        final Inventory inventory = getInventoryFromPlayService(productIDs);
        final HashMap<String, IAPPurchase> purchases = new HashMap<>();
        // Only IDs from the given list are looked up. The returned map holds just the IDs that
        // have a purchase in the inventory.
        for (final String productID : productIDs) {
            final Purchase purchase = inventory.getPurchase(productID);
            if (purchase != null) {
                final IAPPurchase iapPurchase = new IAPPurchase(purchase);
                purchases.put(productID, iapPurchase);
                Log.d(TAG, "Purchase fetched from inventory: " + iapPurchase);
            }
        }
        return purchases;
    }

    /**
     * Fetches product inventory from Google Play service.
     * @param productIDs  IDs of products available for in-app purchase on a Google Play Store.
     * @return In-app product and purchase inventory.
     * @throws IAPException Google Play service raised an error.
     * @throws InterruptedException The current thread was interrupted while waiting for the result.
     */
    private Inventory getInventoryFromPlayService(final List<String> productIDs) throws IAPException, InterruptedException {
        // May block for the one-time IabHelper setup and throw IAPException if that setup fails.
        final IabHelper iabHelper = mIabHelperHolder.getIabHelper();
        try {
            Log.d(TAG, "Products from Play fetching...");
            // The true argument asks for SKU details as well as purchases. The given IDs are
            // queried as in-app items, and no extra subscription IDs are passed.
            final Inventory inventory = iabHelper.queryInventory(true, productIDs, null);
            Log.d(TAG, "Products from Play fetched");
            return inventory;
        } catch (IabException e) {
            throw new IAPException(IAPException.ErrorCode.PLAY_INVENTORY_FETCH_FAILURE, e);
        }
    }

    /**
     * Fetches in-app product description with assigned product type and license IDs from MobCom server.
     * @return In-App products list with MobCom product descriptions.
     * @throws InterruptedException The current thread was interrupted while waiting for the result.
     * @throws HTServerException MobCom server raised an error.
     */
    private List<MobCom.InAppProduct> fetchProductsFromServer() throws InterruptedException, HTServerException {
        // The wait loop treats null as "no answer yet", so a successful answer must never store
        // null here.
        final List<MobCom.InAppProduct>[] mobComProducts = new List[]{null};
        final HTServerException[] mobComException = new HTServerException[]{null};
        final Object lock = new Object();

        Log.d(TAG, "Fetching products from server");
        synchronized (lock) {
            MobComHolder.getMobComInst().getIAPManager().getInAppProducts(new MobCom.MCProductsCB() {
                @Override
                public void onMCProductsComplete(final List<MobCom.InAppProduct> products, final int errorCode, final String errorMessage, final String errorTitle) {
                    Log.d(TAG, String.format("onMCProductsComplete errorCode:%d msg:%s", errorCode, errorMessage));
                    synchronized (lock) {
                        if (errorCode == 0) {
                            if (products != null) {
                                mobComProducts[0] = products;
                            } else {
                                // A success with a null list is stored as an empty list. Storing
                                // null would leave the waiter blocked forever.
                                mobComProducts[0] = Collections.emptyList();
                            }
                        } else {
                            mobComException[0] = new HTServerException(errorCode, errorMessage, errorTitle);
                        }
                        lock.notifyAll();
                    }
                }
            });
            // Exactly one slot is filled per callback. The loop also guards against spurious
            // wakeups.
            while(mobComProducts[0] == null && mobComException[0] == null) {
                lock.wait();
            }
            // A null product slot at this point means the error slot was filled.
            if (mobComProducts[0] == null) {
                Log.d(TAG, "Products from server fetch error: " + mobComException[0]);
                throw mobComException[0];
            } else {
                Log.d(TAG, "Products from server fetched");
                return mobComProducts[0];
            }
        }
    }
}
