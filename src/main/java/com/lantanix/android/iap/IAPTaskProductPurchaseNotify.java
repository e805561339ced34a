package com.lantanix.android.iap;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

/**
 * Implements product purchase notification to the server flow.
 * The notification is one task in a group of purchase tasks:
 * <OL>
 *     <LI>1. Fetch user account information</LI>
 *     <LI>2. Fetch policies</LI>
 *     <LI>3. Fetch available in-app products and any unfinished purchases exiting on customer's account</LI>
 *     <LI>4. Start purchase product production process</LI>
 *     <LI>5. Launch purchase flow to purchase product</LI>
 *     <LI>6. Notify server about purchase (purchase confirmation) - THIS CLASS IS RESPONSIBLE FOR PERFORMING THIS TASK</LI>
 *     <LI>7. Consume product purchase (consume confirmation, so the product will be available for purchase again)</LI>
 * </OL>
 */
public class IAPTaskProductPurchaseNotify {
    private static final String TAG = IAPTaskProductPurchaseNotify.class.getSimpleName();

    /**
     * This method synchronously initiates purchase notification to the server operation.
     * It blocks the calling thread until the operation is done.
     */
    public void notifyProductPurchase(final IAPPurchase purchase) throws InterruptedException, HTServerException {
        // The completion flag is separate from the exception slot because a successful response
        // leaves mobComException null.
        final boolean[] serverRequestCompleted = {false};
        final HTServerException[] mobComException = {null};
        final Object lock = new Object();

        // Any product type other than Subscription, including ones added later, is reported as
        // ONE_TIME.
        final MobCom.IAPManager.PURCHASE_TYPE purchaseType;
        switch (purchase.getProductType()) {
            case Subscription:
                purchaseType = MobCom.IAPManager.PURCHASE_TYPE.SUBSCRIPTION;
                break;
            default:
                purchaseType = MobCom.IAPManager.PURCHASE_TYPE.ONE_TIME;
                break;
        }
        Log.d(TAG, "Notifying server about purchase - productType:" + purchaseType);
        Log.d(TAG, "Notifying server about purchase - productOriginalJson:" + purchase.getOriginalJson());
        Log.d(TAG, "Notifying server about purchase - productSignature:" + purchase.getSignature());

        // The lock is taken before the request is issued. A callback on another thread then cannot
        // notify before this thread waits. A callback invoked synchronously re-enters the lock and
        // only sets the flag.
        synchronized (lock) {
            MobComHolder.getMobComInst().getIAPManager().productPurchased(
                    purchaseType,
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    new MobCom.MCSimpleCompleteCB() {
                        @Override
                        public void onCompleteCB(int errorCode, String errorMessage, String errorTitle) {
                            Log.d(TAG, String.format("Product purchase notification response errorCode:%d msg:%s - productId:%s", errorCode, errorMessage, purchase.getProductId()));
                            synchronized (lock) {
                                serverRequestCompleted[0] = true;
                                // An errorCode of 0 means success. Any other value becomes an
                                // HTServerException rethrown on the waiting thread.
                                if (errorCode != 0) {
                                    mobComException[0] = new HTServerException(errorCode, errorMessage, errorTitle);
                                }
                                lock.notifyAll();
                            }
                        }
                    }
            );
            // The loop tolerates spurious wakeups and returns only after the callback has run.
            while (!serverRequestCompleted[0]) {
                lock.wait();
            }
            if (mobComException[0] != null) {
                Log.d(TAG, "Product purchase notification error - productID:" + purchase.getProductId());
                throw mobComException[0];
            }
            Log.d(TAG, "Product purchase notification success - productID:" + purchase.getProductId());
        }
    }
}
