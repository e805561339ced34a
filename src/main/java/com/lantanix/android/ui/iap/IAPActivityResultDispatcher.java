package com.lantanix.android.ui.iap;

/**
 * Dispatches/Delivers the result of an activity's life-cycle callback to receivers.
 */
public interface IAPActivityResultDispatcher {

    /**
     * Registers the receiver so that it is notified of dispatched activity results.
     *
     * @param receiver must not be {@code null}
     */
    public void registerActivityResultReceiver(final IAPActivityResultReceiver receiver);

    /**
     * Unregister the receiver so that it won't be notified of additional activity results.
     */
    public void unregisterActivityResultReceiver(final IAPActivityResultReceiver receiver);

}
