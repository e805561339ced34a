/*
 * Implements each session callback shown here as a no-op, so a subclass overrides only the events
 * it needs: product fetch results, purchase flow outcomes, purchase confirmations and
 * unconfirmed-purchase fetches. Any callback that is not overridden is ignored.
 */
package com.lantanix.android.iap;

import java.util.List;
import java.util.Map;

/**
 * An empty, default implementation of {@link IAPSessionListener}.
 */
public class SimpleIAPSessionListener implements IAPSessionListener {

    /**
     * Receives the fetched products together with the purchases keyed by product ID; does nothing
     * here.
     */
    @Override
    public void onProductsFetchSuccess(IAPSession session, List<IAPProduct> products, Map<String, IAPPurchase> unconfirmedPurchases) {}

    @Override
    public void onProductsFetchError(IAPSession session, Throwable e) {}

    @Override
    public void onProductPurchaseFlowSuccess(IAPSession session, IAPProduct product, IAPPurchase purchase) {}

    @Override
    public void onProductPurchaseFlowError(IAPSession session, IAPProduct product, Throwable e) {}

    @Override
    public void onProductPurchaseConfirmationSuccess(IAPSession session, IAPPurchase purchase) {}

    @Override
    public void onProductPurchaseConfirmationError(IAPSession session, IAPPurchase purchase, Throwable e) {}

    @Override
    public void onUnconfirmedPurchasesFetchSuccess(IAPSession session, List<IAPPurchase> unconfirmedPurchases) {}

    @Override
    public void onUnconfirmedPurchasesFetchError(IAPSession session, Throwable e) {}
}
