package com.lantanix.android.iap;

import java.util.List;
import java.util.Map;

/**
 * Listener for events triggered by IAPSession.
 */
public interface IAPSessionListener {
    /**
     * Called from session when products fetch succeeded.
     *
     * @param session Session where events occurred
     * @param products List of products fetched from Google Play Market
     * @param purchases Map of available purchase objects (product id as key and IAPPurchase as value)
     */
    void onProductsFetchSuccess(IAPSession session, List<IAPProduct> products, Map<String, IAPPurchase> purchases);

    /**
     * Called from session when an error occurred during product fetch.
     *
     * @param session Session where events occurred
     * @param exception Exception that caused products fetch to fail
     */
    void onProductsFetchError(IAPSession session, Throwable exception);

    /**
     * Called from session when product purchase flow was finished successfully.
     *
     * @param session Session where events occurred
     * @param product Product for which scheduled purchase flow was successfully finished
     * @param purchase Purchase object received when successfully bought a product
     */
    void onProductPurchaseFlowSuccess(IAPSession session, IAPProduct product, IAPPurchase purchase);

    /**
     * Called from session when purchase flow finished with error.
     *
     * @param session Session where events occurred
     * @param product Product for which scheduled purchase flow was finished
     * @param exception Exception that caused purchase flow to fail
     */
    void onProductPurchaseFlowError(IAPSession session, IAPProduct product, Throwable exception);

    /**
     * Called when successfully purchased in app product was confirmed on your backend server.
     *
     * @param session Session where events occurred
     * @param purchase Purchase which was successfully confirmed on your backend server
     */
    void onProductPurchaseConfirmationSuccess(IAPSession session, IAPPurchase purchase);

    /**
     * Error is returned when trying to confirm the in-app product purchase on your server and such attempt fails. It's
     * important to handle this scenario correctly, so the user won't get in-app product for free.
     *
     * @param session Session where events occurred
     * @param purchase Purchase which failed to be confirmed on your backend server
     * @param throwable Error containing information about why confirming purchase failed
     */
    void onProductPurchaseConfirmationError(IAPSession session, IAPPurchase purchase, Throwable throwable);

    /**
     * Internal usage only!
     *
     * @param session Session where event occurred
     * @param throwable Throwable which caused the error
     */
    void onUnconfirmedPurchasesFetchError(IAPSession session, Throwable throwable);

    /**
     * Internal usage only!
     *
     * @param session Session where event occurred
     * @param purchases List of unconfirmed in-app purchases
     */
    void onUnconfirmedPurchasesFetchSuccess(IAPSession session, List<IAPPurchase> purchases);
}
