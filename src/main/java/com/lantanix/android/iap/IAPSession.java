package com.lantanix.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lantanix.android.Common;
import com.lantanix.android.db.IAPConfirmationDBHelper;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * IAPSession class is responsible for whole life cycle of in-app purchase operation:
 *
 * <ul>
 *   <li>Fetching available in-app products from Google Play Market
 *   <li>Handling purchase of the product via product purchase flow
 *   <li>Confirming purchase on your backend server
 * </ul>
 *
 * IAPSession class must be used on the main application thread.
 */
public class IAPSession {

    public enum Operation {
        NONE,
        PRODUCTS_FETCH,
        PRODUCT_PURCHASE_FLOW,
        PRODUCT_PURCHASE_CONFIRMATION,
        UNCONFIRMED_PURCHASES_FETCH
    }

    private static final String TAG = IAPSession.class.getSimpleName();

    /**
     * Atomic, so sessions created from any thread get distinct ids, starting at 1.
     */
    private static final AtomicInteger sIdGenerator = new AtomicInteger(1); // simple ID generator
    private final int mId;
    private final Context mContext;
    private final IabHelperHolder mIabHelperHolder;
    private final android.os.Handler mCallbackHandler;
    /**
     * Copy-on-write, so listeners can add or remove themselves inside a callback while the set is
     * being iterated. Adding the same listener twice has no effect.
     */
    private Set<IAPSessionListener> mListeners = new CopyOnWriteArraySet<>();
    private OperationExecutor mOperationExecutor = new OperationExecutor();

    private List<IAPProduct> mProducts;
    private Map<String, IAPPurchase> mPurchases;
    private IAPPurchase mPurchaseWaitingForConfirmation;
    private IAPProduct mPurchasedProduct;


    IAPSession(Context context, IabHelperHolder iabHelperHolder, android.os.Handler callbackHandler) {
        mContext = context;
        mId = sIdGenerator.getAndIncrement();
        mIabHelperHolder = iabHelperHolder;
        mCallbackHandler = callbackHandler;
    }

    /**
     * Returns id of the session. You can distinguish between different sessions by this value.
     *
     * @return session id
     */
    public int getId() {
        return mId;
    }

    /**
     * Returns last executed operation in the session.
     *
     * @return last executed operation
     */
    public Operation getLastOperation() {
        // This reflects the most recently submitted operation even after it has finished. NONE is
        // returned only before the first submit or after a cancel.
        BaseOperation operation = mOperationExecutor.getCurrentOperation();
        return operation != null ? operation.getType() : Operation.NONE;
    }

    /**
     * Returns flag whether the session is in progress or not. While true it is not allowed to start another operation
     * within this session.
     *
     * @return true if operation is being executed, otherwise false
     */
    public boolean isOperationInProgress() {
        // This stays true until the finish callback has run on the callback handler, not just
        // while the worker thread is running.
        BaseOperation operation = mOperationExecutor.getCurrentOperation();
        return operation != null ? operation.isInProgress() : false;
    }

    /**
     * Gives you last exception which occurred in the session (if thats the case).
     *
     * @return exception which occurred during last operation in this session
     */
    public Throwable getLastException() {
        BaseOperation operation = mOperationExecutor.getCurrentOperation();
        return operation != null ? operation.getLastException() : null;
    }

    /**
     * Adds listener for session events.
     *
     * @param listener listener for session events
     */
    public void addListener(IAPSessionListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes listener from session events.
     *
     * @param listener listener to be removed from session events
     */
    public void removeListener(IAPSessionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns list of all products available for in-app purchase. These products are automatically set
     * when {@link com.lantanix.android.iap.IAPSessionListener#onProductsFetchSuccess(IAPSession, List, Map)}
     * callback method
     * is called.
     *
     * @return list of all products available for in-app purchase
     */
    public List<IAPProduct> getProducts() {
        return mProducts;
    }

    void setProducts(List<IAPProduct> products) {
        mProducts = products;
    }

    /**
     * Return in-app product with given id.
     *
     * @param productId product id
     * @return in-app product or null is not found
     */
    public IAPProduct getProductById(String productId) {
        // The result is null until products have been fetched successfully. With duplicate ids,
        // the first match wins.
        if (mProducts != null) {
            for (IAPProduct product : mProducts) {
                if (product.getId().equals(productId)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Returns previously purchased product with this product id.
     *
     * @param product Product which you want to get the purchase for
     * @return @link{IAPPurchase} for given product or null
     */
    public IAPPurchase getPurchase(final IAPProduct product) {
        // The map is keyed by product id, as filled by the products fetch. The result is null
        // until a fetch has succeeded.
        return mPurchases != null ? mPurchases.get(product.getId()) : null;
    }

    void setPurchases(Map<String, IAPPurchase> purchases) {
        mPurchases = purchases;
    }

    /**
     * Starts fetching of the in-app products from Google Play Market.
     */
    public void fetchProducts() {
        Log.d(TAG, "fetchProducts");
        mOperationExecutor.submitOperation(new FetchProductsOperation());
    }

    /**
     * Starts in-app product purchase flow for product with given id.
     *
     * After you call this method, Google Play UI will be opened and user will be able to make a purchase decision. The
     * flow is finished with either a purchase success or purchase error. When successfully purchased you should call
     * {@link #confirmProductPurchase(IAPPurchase)} to confirm the purchase on your server.
     *
     *
     * @param activity {@link Activity} used for launching purchase activity
     * @param requestCode requestCode used for launching purchase activity which gets used in onActivityResult(...)
     *                    method.
     * @param product {@link IAPProduct} object representing product for purchase
     * @param autoConfirm Flag indicating whether Purchase confirmation should be launched automatically when
     *                    user returns from GooglePlay process. Use this flag if you want to automatically
     *                    confirm purchase on your backend server.
     */
    public void initializeProductPurchaseFlow(Activity activity, int requestCode, IAPProduct product, boolean autoConfirm) {
        Log.d(TAG, "initializeProductPurchaseFlow product:" + product);
        mOperationExecutor.submitOperation(new PurchaseFlowInitializeOperation(activity, requestCode, product, autoConfirm));
    }

    /**
     * Only called for a failed IabResult, after the purchase flow has returned.
     */
    private IAPException createExceptionFromIabResult(IabResult result) {
        // response codes as reported by IabHelper
        switch (result.getResponse()) {

            // Both 1 and -1005 are reported to listeners as user cancellation. Any code not listed
            // here, success included, becomes PURCHASE_FLOW_UNKNOWN_ERROR.
            case 1:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_USER_CANCELLED);

            case 3:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_BILLING_UNAVAILABLE);

            case 4:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_ITEM_UNAVAILABLE);

            case 5:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_DEVELOPER_ERROR);

            case 7:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_ITEM_ALREADY_OWNED);

            case 8:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_ITEM_NOT_OWNED);

            case -1002:
                return new IAPException(IAPException.ErrorCode.BAD_RESPONSE);

            case -1003:
                return new IAPException(IAPException.ErrorCode.VERIFICATION_FAILED);

            case -1005:
                return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_FAILURE_USER_CANCELLED);

            case -1006:
                return new IAPException(IAPException.ErrorCode.UNKNOWN_PURCHASE_RESPONSE);

            case -1007:
                return new IAPException(IAPException.ErrorCode.MISSING_TOKEN);

            case -1009:
                return new IAPException(IAPException.ErrorCode.SUBSCRIPTIONS_NOT_AVAILABLE);

            case -1010:
                return new IAPException(IAPException.ErrorCode.PRODUCT_PURCHASE_CONSUME_ERROR);

            default:
                break;
        }
        return new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_UNKNOWN_ERROR);
    }

    /**
     * The user id is both the payload sent to Play and the value checked when purchases come back.
     */
    private String createDeveloperPayloadForPurchase() {
        return Common.getUserId(mContext);
    }

    /**
     * Should be called from inside onActivityResult of your activity.
     *
     * @param requestCode requestCode passed to onActivityResult
     * @param resultCode resultCode passed to onActivityResult
     * @param data data passed to onActivityResult
     */
    public void finishProductPurchaseFlow(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "finishProductPurchaseFlow resultCode:" + resultCode);
        // Failures here are only logged. The purchase result reaches the waiting operation only if
        // IabHelper calls onIabPurchaseFinished.
        try {
            mIabHelperHolder.getIabHelper().handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.w(TAG, "Error in finishProductPurchaseFlow: " + e);
        }
    }

    /**
     * Setter for purchase which is waiting for confirmation. If you try to start new purchase you should manually
     * nullify this field by calling this method with null parameter as first argument.
     *
     * <p>IMPORTANT: This is for internal usage only!</p>
     *
     * @param purchaseWaitingForConfirmation purchase you want to mark as waiting for confirmation or null if you have
     *    already confirmed the purchase from somewhere else rather than from this session.
     */
    public void setPurchaseWaitingForConfirmation(IAPPurchase purchaseWaitingForConfirmation) {
        mPurchaseWaitingForConfirmation = purchaseWaitingForConfirmation;
    }

    /**
     * NOTE: Be aware that this is not raw Google Play Market purchase object. It holds the purchase set by the last
     * finished purchase flow started by {@link IAPSession#initializeProductPurchaseFlow}, or the value set by
     * {@link #setPurchaseWaitingForConfirmation(IAPPurchase)}.
     *
     * If it's null it can mean that no product purchase (by {@link #initializeProductPurchaseFlow}) has been
     * finished yet.
     *
     * @return purchase waiting for confirmation
     */
    public IAPPurchase getPurchaseWaitingForConfirmation() {
        return mPurchaseWaitingForConfirmation;
    }

    /**
     * Returns last product which was successfully purchased.
     *
     * @return last product that was purchased with this session (null will be returned in case no purchased have been
     *         made within this session)
     */
    public IAPProduct getPurchasedProduct() {
        return mPurchasedProduct;
    }

    /* package */ void setPurchasedProduct(IAPProduct purchasedProduct) {
        mPurchasedProduct = purchasedProduct;
    }

    /**
     * Confirms in app purchase of provided IAPPurchase object on your own back end server.
     *
     * After successfully confirming, callback method {@link
     * IAPSessionListener#onProductPurchaseConfirmationSuccess(IAPSession, IAPPurchase)} is called otherwise {@link
     * IAPSessionListener#onProductPurchaseConfirmationError(IAPSession, IAPPurchase, Throwable)} is called.
     *
     * @param purchase IAPPurchase object from connected Google Play account
     */
    public void confirmProductPurchase(IAPPurchase purchase) {
        confirmProductPurchase(purchase, new Handler());
    }

    /**
     * Confirms in app purchase of provided IAPPurchase object on your own back end server.
     *
     * After successfully confirming, callback method {@link
     * IAPSessionListener#onProductPurchaseConfirmationSuccess(IAPSession, IAPPurchase)} is called otherwise {@link
     * IAPSessionListener#onProductPurchaseConfirmationError(IAPSession, IAPPurchase, Throwable)} is called.
     *
     * @param purchase IAPPurchase object from connected Google Play account
     * @param mainThreadHandler handler passed to the purchase consume task
     */
    public void confirmProductPurchase(IAPPurchase purchase, final Handler mainThreadHandler) {
        Log.d(TAG, "confirmProductPurchase purchase: " + purchase);
        mOperationExecutor.submitOperation(new ConfirmProductPurchaseOperation(purchase, mainThreadHandler));
    }

    /**
     * Checks whether it's allowed to retry last operation in this session.
     *
     * @return true if retry is allowed otherwise false
     */
    public boolean isLastOperationAllowedToRetry() {
        BaseOperation operation = mOperationExecutor.getCurrentOperation();
        return operation != null ? operation.isRetryAllowed() : false;
    }

    /**
     * Retries last operation which is allowed to be retried ({@link BaseOperation#isRetryAllowed()} equals true).
     * Note that {@link PurchaseFlowInitializeOperation} is no retryable, meanwhile {@link
     * ConfirmProductPurchaseOperation} can be retried.
     */
    public void retryLastOperation() {
        // Resubmits the same operation object. The call does nothing when there is no operation or
        // it is not retryable, and it throws from submitOperation if that operation is still in
        // progress.
        BaseOperation operation = mOperationExecutor.getCurrentOperation();
        if (operation != null && operation.isRetryAllowed()) {
            mOperationExecutor.submitOperation(operation);
        }
    }

    /**
     * Retrieves all unconfirmed purchases from client in-app purchase database first. Then we bind this purchases with
     * purchases fetched directly from play and with current user's purchases from the inventory.
     */
    public void fetchUnconfirmedPurchases() {
        Log.d(TAG, "fetchUnconfirmedPurchases");
        mOperationExecutor.submitOperation(new FetchUnconfirmedPurchasesOperation());
    }

    @Override
    public String toString() {
        // products:true only means a fetch has succeeded; the list itself may be empty.
        return String.format(
                "%s[id:%d products:%b lastOperation:%s lastException:%s]",
                getClass().getSimpleName(),
                mId,
                mProducts != null,
                getLastOperation(),
                getLastException()
        );
    }


    private class ConfirmProductPurchaseOperation extends BaseOperation {
        private final Handler mMainThreadHandler;
        private IAPPurchase mPurchase;

        public ConfirmProductPurchaseOperation(IAPPurchase purchase, Handler mainThreadHandler) {
            super(Operation.PRODUCT_PURCHASE_CONFIRMATION, true);
            mPurchase = purchase;
            mMainThreadHandler = mainThreadHandler;
        }

        @Override
        protected void onExecute() {
            // Steps run in this order: backend notification, consuming (consumable products only),
            // marking the database row confirmed, then refreshing the account. If any step throws,
            // the later steps are skipped. A failed notification therefore leaves the purchase
            // unconsumed and still unconfirmed in the database, and the operation is retryable.
            try {
                IAPTaskProductPurchaseNotify taskProductPurchaseNotify = new IAPTaskProductPurchaseNotify();
                taskProductPurchaseNotify.notifyProductPurchase(mPurchase);
                if (mPurchase.getProductType().isConsumable()) {
                    // The consume task gets the handler given to confirmProductPurchase. The
                    // one-argument overload creates it with new Handler() on the calling thread,
                    // so that thread needs a Looper.
                    IAPTaskProductPurchaseConsume taskProductPurchaseConsume = new IAPTaskProductPurchaseConsume(mIabHelperHolder, mMainThreadHandler);
                    taskProductPurchaseConsume.consumeProductPurchase(mPurchase);
                }

                IAPPurchaseHelper.markPurchaseInDatabaseAsConfirmed(mContext, mPurchase);

                IAPTaskUserAccountRefresh taskAccountRefresh = new IAPTaskUserAccountRefresh();
                taskAccountRefresh.refreshUserInfo();
                taskAccountRefresh.refreshPolicies();

            } catch (Throwable e) {
                setLastException(e);
            }
        }

        @Override
        protected void onFinish(IAPSession session, Set<IAPSessionListener> listeners) {
            if (getLastException() != null) {
                for (IAPSessionListener listener : mListeners) {
                    listener.onProductPurchaseConfirmationError(session, mPurchase, getLastException());
                }
            } else {
                // Takes the product from the session's fetched list. The result is null when
                // products were never fetched or the id is not among them.
                IAPProduct product = session.getProductById(mPurchase.getProductId());
                session.setPurchasedProduct(product);
                for (IAPSessionListener listener : mListeners) {
                    listener.onProductPurchaseConfirmationSuccess(session, mPurchase);
                }
            }
        }
    }

    /**
     * Operation that runs the Play purchase UI. onInit launches the flow on the submitting thread,
     * and the worker thread then blocks until IabHelper reports back through
     * onIabPurchaseFinished. It is not retryable because a repeated launch would start a new
     * purchase.
     */
    private class PurchaseFlowInitializeOperation extends BaseOperation implements IabHelper.OnIabPurchaseFinishedListener {
        private final Object mFlowWaitingLock = new Object();

        private final Activity mActivity;
        private final int mRequestCode;
        private final IAPProduct mProduct;
        private final boolean mAutoConfirm;
        private String mDeveloperPayload;
        private IabResult mPurchaseResult;
        private IAPPurchase mPurchase;

        public PurchaseFlowInitializeOperation(Activity activity, int requestCode, IAPProduct product, boolean autoConfirm) {
            super(Operation.PRODUCT_PURCHASE_FLOW, false);
            mActivity = activity;
            mRequestCode = requestCode;
            mProduct = product;
            mAutoConfirm = autoConfirm;
        }

        @Override
        protected void onInit() {
            super.onInit();
            mPurchase = null;
            mDeveloperPayload = null;
            mPurchaseResult = null;
            launchPlayPurchaseFlow();
        }

        /**
         * Every failure while launching, including an unknown product type, is wrapped as
         * PURCHASE_FLOW_INITIALIZATION_FAILURE. onExecute then keeps that exception because no
         * purchase result arrives.
         */
        private void launchPlayPurchaseFlow() {
            Log.d(TAG, "launchPlayPurchaseFlow");
            try {
                switch (mProduct.getType()) {
                    case InApp:
                        launchPurchaseFlowForConsumableProduct(mActivity, mRequestCode, mProduct);
                        break;
                    case Subscription:
                        launchPurchaseFlowForSubscriptionProduct(mActivity, mRequestCode, mProduct);
                        break;
                    default:
                        throw new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_UNKNOWN_PRODUCT_TYPE);
                }
            } catch (Throwable e) {
                setLastException(new IAPException(IAPException.ErrorCode.PURCHASE_FLOW_INITIALIZATION_FAILURE, e));
            }
        }
        @Override
        protected void onExecute() {
            try {
                waitForPlayPurchaseFlowFinish();
                // A null result here means waiting ended because of the initialization exception,
                // not because Play answered.
                if (mPurchaseResult == null) {
                    // flow failed to launch, keep the initialization exception
                    return;
                }
                if (mPurchaseResult.isSuccess()) {
                    // The payload sent with the purchase is the current user id (see
                    // createDeveloperPayloadForPurchase). A purchase coming back with any other
                    // payload is rejected instead of being stored.
                    if (mDeveloperPayload.equals(mPurchase.getDeveloperPayload())) {
                        // purchase success, store purchase to be confirmed in database
                        IAPPurchaseHelper.storePurchaseToBeConfirmedInDatabase(mContext, mPurchase);
                    } else {
                        setLastException(new IAPException(IAPException.ErrorCode.PURCHASE_DEVELOPER_PAYLOAD_VERIFICATION_FAILURE));
                    }
                } else {
                    // transform IabResult into IAPException
                    setLastException(createExceptionFromIabResult(mPurchaseResult));
                }
            } catch (Throwable e) {
                setLastException(e);
            }
        }

        private void launchPurchaseFlowForSubscriptionProduct(Activity activity, int requestCode, IAPProduct product) throws IAPException, InterruptedException {
            mDeveloperPayload = createDeveloperPayloadForPurchase();
            mIabHelperHolder.getIabHelper()
                    .launchSubscriptionPurchaseFlow(activity, product.getId(), requestCode, this, mDeveloperPayload);
        }

        private void launchPurchaseFlowForConsumableProduct(Activity activity, int requestCode, IAPProduct product) throws InterruptedException, IAPException {
            mDeveloperPayload = createDeveloperPayloadForPurchase();
            mIabHelperHolder.getIabHelper()
                    .launchPurchaseFlow(activity, product.getId(), requestCode, this, mDeveloperPayload);
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, String.format("onIabPurchaseFinished result:%s purchase:%s", result, purchase));
            notifyPlayPurchaseFlowFinished(result, purchase);
        }

        private void waitForPlayPurchaseFlowFinish() throws InterruptedException {
            Log.d(TAG, "Waiting until Play purchase flow finish");
            synchronized (mFlowWaitingLock) {
                // Also returns right away when launching the flow already failed in onInit. In
                // that case no result will ever arrive, and without the exception check the worker
                // would wait forever.
                while (mPurchaseResult == null && getLastException() == null) {
                    mFlowWaitingLock.wait();
                }
            }
        }

        /**
         * Called through IabHelper when finishProductPurchaseFlow hands over the activity result.
         * Setting the result under the lock and calling notifyAll releases the worker blocked in
         * waitForPlayPurchaseFlowFinish.
         */
        private void notifyPlayPurchaseFlowFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Play purchase flow finished");
            synchronized (mFlowWaitingLock) {
                mPurchaseResult = result;
                mPurchase = new IAPPurchase(purchase);
                mFlowWaitingLock.notifyAll();
            }
        }

        @Override
        protected void onFinish(IAPSession session, Set<IAPSessionListener> listeners) {
            // This is set on both success and error, so after a failed flow it may hold null or a
            // purchase that was rejected.
            session.setPurchaseWaitingForConfirmation(mPurchase); // set purchase waiting for confirmation which will be accessible from session

            if (getLastException() != null) {
                for (IAPSessionListener listener : listeners) {
                    listener.onProductPurchaseFlowError(session, mProduct, getLastException());
                }
            } else {
                Log.d(TAG, "Auto Confirm enabled: " + mAutoConfirm);
                // confirmProductPurchase replaces this operation as the session's current one, so
                // getLastOperation and getLastException then describe the confirmation. The
                // flow-success callbacks below still fire after it has been submitted.
                if (mAutoConfirm) {
                    session.confirmProductPurchase(mPurchase);
                }

                for (IAPSessionListener listener : listeners) {
                    listener.onProductPurchaseFlowSuccess(session, mProduct, mPurchase);
                }
            }
        }
    }

    private class FetchProductsOperation extends BaseOperation {
        private List<IAPProduct> mProducts;
        private Map<String, IAPPurchase> mPurchases;

        public FetchProductsOperation() {
            super(Operation.PRODUCTS_FETCH, true);
        }

        @Override
        public void onExecute() {
            IAPTaskProductsFetch task = new IAPTaskProductsFetch(mIabHelperHolder);
            try {
                // New collections are created on every execution, so a retry of the same operation
                // object does not add to results from an earlier attempt.
                mProducts = new ArrayList<>();
                mPurchases = new HashMap<>();
                task.fetchProducts(mProducts, mPurchases);
            } catch (Throwable e) {
                setLastException(e);
            }
        }

        @Override
        protected void onFinish(IAPSession session, Set<IAPSessionListener> listeners) {
            // On error the session keeps its previously set products and purchases; only this
            // operation's own list is cleared.
            if (getLastException() != null) {
                mProducts = null;
                for (IAPSessionListener listener : listeners) {
                    listener.onProductsFetchError(session, getLastException());
                }
            } else {
                session.setProducts(mProducts);
                session.setPurchases(mPurchases);
                for (IAPSessionListener listener : listeners) {
                    listener.onProductsFetchSuccess(session, mProducts, mPurchases);
                }
            }
        }
    }

    private abstract class BaseOperation implements Runnable {

        private final boolean mRetryAllowed;

        private Operation mType;
        private boolean mIsInProgress;
        private boolean mCancelled;
        private Throwable mLastException;

        /**
         * An operation counts as in progress from construction, not from thread start. It stays
         * that way until finish() runs or cancel() is called.
         */
        public BaseOperation(Operation type, boolean isRetryAllowed) {
            mType = type;
            mIsInProgress = true;
            mRetryAllowed = isRetryAllowed;
        }


        /**
         * Split across threads: onExecute runs on the worker thread started by OperationExecutor,
         * while finish() and every listener callback are posted to mCallbackHandler. Listeners
         * therefore never run on the worker thread.
         */
        @Override
        public final void run() {
            onExecute();
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        /**
         * Retrying submits the same object again, so subclasses override this to clear state left
         * by the previous run before it executes again.
         */
        protected void onInit() {
            mIsInProgress = true;
            mCancelled = false;
            mLastException = null;
        }

        protected abstract void onExecute();

        public final void cancel() {
            mIsInProgress = false;
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public Operation getType() {
            return mType;
        }

        public boolean isInProgress() {
            return mIsInProgress;
        }

        protected void setLastException(Throwable exception) {
            mLastException = exception;
        }

        public Throwable getLastException() {
            return mLastException;
        }

        public boolean isRetryAllowed() {
            return mRetryAllowed;
        }

        /**
         * mIsInProgress must be cleared before onFinish runs. A listener or onFinish itself, such
         * as the auto-confirm path, may submit the next operation, and throwIfOperationInProgress
         * would otherwise reject it.
         */
        private void finish() {
            mIsInProgress = false;
            onFinish(IAPSession.this, mListeners);
        }

        protected abstract void onFinish(IAPSession session, Set<IAPSessionListener> listeners);
    }

    /**
     * Gathers every purchase of the current user still needing confirmation. It starts from the
     * database rows, queries Play for those product ids, then adds inventory purchases whose
     * payload equals the user id.
     */
    private class FetchUnconfirmedPurchasesOperation extends BaseOperation {
        ArrayList<IAPPurchase> mUnconfirmedPurchases;

        public FetchUnconfirmedPurchasesOperation() {
            super(Operation.UNCONFIRMED_PURCHASES_FETCH, false);
        }

        @Override
        protected void onInit() {
            super.onInit();
            // Cleared so a resubmitted operation never reports purchases from a previous run.
            mUnconfirmedPurchases = null;
        }

        @Override
        public void onExecute() {
            try {
                // fetch purchases from database
                List<IAPConfirmationDBHelper.PurchaseDBData> purchases = IAPConfirmationDBHelper.getUnconfirmedPurchases(Common.getUserId(mContext));
                Log.d(TAG, "Unconfirmed purchases from DB: " + purchases);

                // fetch unconfirmed purchases from Play Market
                ArrayList<String> productIDs = new ArrayList<>();
                for (IAPConfirmationDBHelper.PurchaseDBData purchaseDBData : purchases) {
                    productIDs.add(purchaseDBData.getProductId());
                }
                IAPTaskProductsFetch fetchTask = new IAPTaskProductsFetch(mIabHelperHolder);
                Map<String, IAPPurchase> unconfirmedPurchases = fetchTask.fetchPurchases(productIDs);

                Log.d(TAG, "Unconfirmed purchases from Play: " + unconfirmedPurchases);

                // fetch all purchases belonging to current user from inventory and store them as unconfirmed
                String userId = Common.getUserId(mContext);
                Log.d(TAG, "User: " + userId);
                List<IAPPurchase> inventoryPurchases = fetchCurrentUserPurchasesFromInventory(userId);
                Log.d(TAG, "Inventory purchases: " + inventoryPurchases);
                // Inventory purchases of this user are written back as unconfirmed. A purchase
                // missing from the local database, for example after the app data was cleared, can
                // then be confirmed again.
                markPurchasesInDbAsUnconfirmed(inventoryPurchases);

                // unify purchases from Play Market and inventory
                Set<IAPPurchase> result = filterUniquePurchases(unconfirmedPurchases, inventoryPurchases);
                mUnconfirmedPurchases = new ArrayList<>(result);
            } catch (Throwable e) {
                setLastException(e);
            }
        }

        private List<IAPPurchase> fetchCurrentUserPurchasesFromInventory(@NotNull String userId) throws IabException, InterruptedException, IAPException {
            Inventory inventory = mIabHelperHolder.getIabHelper().queryInventory(false, null);
            List<IAPPurchase> inventoryPurchases = new ArrayList<>();
            IAPPurchase purchase;
            for (Iterator<Purchase> purchaseIterator = inventory.getPurchaseIterator(); purchaseIterator.hasNext();) {
                purchase = new IAPPurchase(purchaseIterator.next());
                if (purchaseBelongsToUser(purchase, userId)) {
                    inventoryPurchases.add(purchase);
                }
            }
            return inventoryPurchases;
        }

        private void markPurchasesInDbAsUnconfirmed(List<IAPPurchase> purchasesToRestore) {
            for (IAPPurchase iapPurchase : purchasesToRestore) {
                IAPPurchaseHelper.storePurchaseToBeConfirmedInDatabase(mContext, iapPurchase);
            }
        }

        /**
         * Matches the payload set by createDeveloperPayloadForPurchase. Purchases made while
         * another user id was active are excluded.
         */
        private boolean purchaseBelongsToUser(@NotNull IAPPurchase purchase, @NotNull String userId) {
            return purchase.getDeveloperPayload().equals(userId);
        }

        /**
         * Play results come first, then inventory purchases in inventory order. An inventory
         * purchase is dropped only when IAPPurchase equality treats it as the same as one already
         * in the set.
         */
        protected Set<IAPPurchase> filterUniquePurchases(@NotNull Map<String, IAPPurchase> productPurchases, @NotNull List<IAPPurchase> inventoryPurchases) {
            Set<IAPPurchase> result = new LinkedHashSet<>(productPurchases.values());
            result.addAll(inventoryPurchases);
            return result;
        }

        @Override
        protected void onFinish(IAPSession session, Set<IAPSessionListener> listeners) {
            if (getLastException() != null) {
                for (IAPSessionListener listener : listeners) {
                    listener.onUnconfirmedPurchasesFetchError(session, getLastException());
                }
            } else {
                for (IAPSessionListener listener : listeners) {
                    listener.onUnconfirmedPurchasesFetchSuccess(session, mUnconfirmedPurchases);
                }
            }
        }
    }

    private class OperationExecutor {
        private BaseOperation mOperation;
        private Thread mOperationThread;

        /**
         * Only one operation per session is allowed at a time. A new one is rejected with
         * IllegalStateException until the previous one's finish() has run on the callback handler.
         * onInit runs on the caller's thread before the worker starts. This order matters:
         * PurchaseFlowInitializeOperation launches the Play activity from onInit, and any
         * exception it records is visible to the worker once the thread has started.
         */
        public synchronized void submitOperation(BaseOperation operation) {
            throwIfOperationInProgress();
            mOperation = operation;
            operation.onInit();
            mOperationThread = new Thread(operation);
            mOperationThread.start();
        }

        /**
         * After cancel there is no current operation, so getLastOperation returns NONE and no
         * retry is possible. Interrupting the thread wakes a purchase flow blocked in wait(); the
         * resulting InterruptedException is recorded as the last exception, and finish() is still
         * posted.
         */
        public synchronized void cancel() {
            if (mOperation != null) {
                mOperation.cancel();
                if (mOperationThread != null) {
                    mOperationThread.interrupt();
                }
            }
            mOperation = null;
            mOperationThread = null;
        }

        public synchronized BaseOperation getCurrentOperation() {
            return mOperation;
        }

        private void throwIfOperationInProgress() {
            if (mOperation != null && mOperation.isInProgress()) {
                throw new IllegalStateException("Another operation is in progress: " + mOperation);
            }
        }
    }
}
