/*
 * Single-method listener told when an IAsyncOperation has finished.
 */
package com.lantanix.android.async;

public interface IAsyncOperationCallback {

    void onOperationFinish(IAsyncOperation operation);
}
