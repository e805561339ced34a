package com.lantanix.android.iap;

import android.os.Handler;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.lantanix.android.util.Log;

/**
 * Implements a product consume flow.
 * Consume should be called always at the end of successful product purchase flow.
 * Failure to consume means that the product will never be purchased by the same user again.
 * This class is a helper for initiating and synchronizing an asynchronous single consume operation.
 * The consume operation in a group of purchase tasks:
 * <OL>
 *     <LI>1. Fetch user account information</LI>
 *     <LI>2. Fetch policies</LI>
 *     <LI>3. Fetch available in-app products and any unfinished purchases exiting on customer's account</LI>
 *     <LI>4. Start purchase product production process</LI>
 *     <LI>5. Launch purchase flow to purchase product</LI>
 *     <LI>6. Notify server about purchase (purchase confirmation)</LI>
 *     <LI>7. Consume product purchase (consume confirmation, so the product will be available for purchase again) - THIS CLASS IS RESPONSIBLE FOR PERFORMING THIS TASK</LI>
 * </OL>
 */
public class IAPTaskProductPurchaseConsume {

    private static final String TAG = IAPTaskProductPurchaseConsume.class.getSimpleName();
    private final IabHelperHolder mIabHelperHolder;
    private final Handler mMainThreadHandler;

    public IAPTaskProductPurchaseConsume(final IabHelperHolder iabHelperHolder,
                                         final Handler mainThreadHandler) {
        mIabHelperHolder = iabHelperHolder;
        mMainThreadHandler = mainThreadHandler;
    }

    /**
     * This method synchronously initiates the consume operation. It blocks the calling thread until the operation is finished.
     */
    public void consumeProductPurchase(final IAPPurchase purchase) throws InterruptedException, IAPException {
        // Single-element arrays let the anonymous callbacks write results back into this method.
        // Exactly one of the two is set, and that ends the wait.
        final IabResult[] consumeResult = { null };
        final Throwable[] innerException = { null };
        final Object lock = new Object();
        Log.d(TAG, "Consuming product productId:" + purchase.getProductId());
        // The lock is held before the request is posted. A callback on another thread cannot set a
        // result and call notifyAll until this thread is inside wait(), so no notification is
        // lost.
        synchronized (lock) {
            try {
                // Must not be called on the thread that mMainThreadHandler runs on. The posted
                // runnable could never run while this thread blocks below.
                initializeConsumptionOnMainThread(purchase, consumeResult, innerException, lock);
                // The loop guards against spurious wakeups. It exits only after a result or an
                // exception has been stored.
                while (consumeResult[0] == null && innerException[0] == null) {
                    lock.wait();
                }
                Log.d(TAG, String.format("Consuming product result:%s exception:%s", consumeResult[0], innerException[0]));
                // An exception thrown while starting the consume takes precedence over the result,
                // which is still null in that case.
                if (innerException[0] != null) {
                    throw innerException[0];
                }
                if (consumeResult[0].isFailure()) {
                    Log.d(TAG, "Product purchase consume error - productId:" + purchase.getProductId());
                    throw new IAPException(IAPException.ErrorCode.PRODUCT_PURCHASE_CONSUME_ERROR);
                } else {
                    Log.d(TAG, "Product purchase consume success - productId:" + purchase.getProductId());
                }
            } catch (final Throwable t) {
                throw new IAPException(IAPException.ErrorCode.PRODUCT_PURCHASE_CONSUME_ERROR, t);
            }
        }
    }

    /**
     * Posts consumeAsync to the handler's thread. Either the listener or the catch block always
     * fills one slot and wakes the waiter.
     */
    private void initializeConsumptionOnMainThread(final IAPPurchase purchase,
                                                   final IabResult[] consumeResult,
    final Throwable[] innerException,
    final Object lock) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getIabHelper may run the lazy IabHelper setup here, on the handler's thread,
                    // before consuming.
                    mIabHelperHolder.getIabHelper().consumeAsync(
                            purchase.getInnerPurchase(),
                            new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    Log.d(TAG, String.format("onConsumeFinished productId:%s result:%s", purchase.getSku(), result));
                                    synchronized (lock) {
                                        consumeResult[0] = result;
                                        lock.notifyAll();
                                    }
                                }
                            });
                } catch (final Throwable t) {
                    Log.w(TAG, "Consume error: " + t);
                    synchronized (lock) {
                        innerException[0] = t;
                        lock.notifyAll();
                    }
                }
            }
        });
    }
}
