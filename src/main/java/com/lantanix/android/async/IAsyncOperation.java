/*
 * Contract for a background task whose completion and result can be polled or observed.
 */
package com.lantanix.android.async;

public interface IAsyncOperation {

    void setCallback(IAsyncOperationCallback callback);

    boolean isFinished();

    boolean isSuccess();

    Exception getException();
}
