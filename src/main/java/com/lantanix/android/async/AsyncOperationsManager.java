/*
 * Keeps one process-wide registry mapping int ids to IAsyncOperation objects, so callers can hold
 * just an id and later fetch the operation, poll it, attach a callback or drop it. All methods
 * synchronize on the shared instance.
 */
package com.lantanix.android.async;

import android.content.Context;
import android.util.SparseArray;

import com.lantanix.android.HTApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class AsyncOperationsManager {

    private static AsyncOperationsManager sInstance = new AsyncOperationsManager(HTApplication.getAppContext());

    private final Context mContext;
    private final AtomicInteger mIdGenerator = new AtomicInteger(0);

    private SparseArray<IAsyncOperation> mOperations = new SparseArray<>();


    public static AsyncOperationsManager getInstance() {
        return sInstance;
    }

    private AsyncOperationsManager(Context context) {
        mContext = context;
    }

    public synchronized int addOperation(IAsyncOperation operation) {
        // The first id is 1, and removals don't rewind the counter, so later adds get fresh ids.
        int id = mIdGenerator.incrementAndGet();
        mOperations.put(id, operation);
        return id;
    }

    public synchronized IAsyncOperation getOperation(int operationId) {
        return mOperations.get(operationId);
    }

    public synchronized void removeOperation(int operationId) {
        mOperations.remove(operationId);
    }

    public synchronized boolean isOperationInProgress(int operationId) {
        IAsyncOperation operation = mOperations.get(operationId);
        // An unknown or removed id counts as not in progress.
        return ((operation != null) && !operation.isFinished());
    }

    public synchronized void setCallback(int operationId, IAsyncOperationCallback callback) {
        IAsyncOperation operation = mOperations.get(operationId);
        // Unknown ids are ignored without error.
        if (operation != null) {
            operation.setCallback(callback);
        }
    }
}
