package com.lantanix.android.policies;

import com.lantanix.android.policies.model.Policy;
import com.lantanix.android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used to execute store and load Policy operations in order based on {@link ExecutorService}.
 * ExecutorService is used to avoid concurrency problem (operate Policy storage from more than one thread)
 *
 */
class AsyncPolicyStorageExecutor {

    /**
     * Used to inform about load/store operation result
     */
    interface IPolicyStorageCallback {

        /**
         * Give information that policies are stored
         *
         * @param sender   Executor sending notification
         * @param policies Stored policies
         */
        public void onPoliciesStored(AsyncPolicyStorageExecutor sender, List<Policy> policies);

        /**
         * Give information that policies are load
         *
         * @param sender   Executor sending notification
         * @param policies Loaded policies
         */
        public void onPoliciesLoaded(AsyncPolicyStorageExecutor sender, List<Policy> policies);
    }

    private static final String TAG = AsyncPolicyStorageExecutor.class.getSimpleName();

    private ExecutorService mExecutor;
    private final IPolicyStorage mPolicyStorage;
    /**
     * Number of submitted jobs not yet finished. It is guarded by this object's monitor, and the
     * executor is shut down when it returns to zero.
     */
    private int mJobsCounter;

    /**
     * Create Executor
     *
     * @param policyStorage used to store and load Policies
     */
    public AsyncPolicyStorageExecutor(IPolicyStorage policyStorage) {
        mPolicyStorage = policyStorage;
    }

    /**
     * Small helper class used to run store operation in separate thread
     */
    private class StoreRunnable implements Runnable {

        private final List<Policy> mPolicies;
        private final IPolicyStorageCallback mCallback;

        public StoreRunnable(List<Policy> policies, IPolicyStorageCallback callback) {
            mPolicies = policies;
            mCallback = callback;
        }

        @Override
        public void run() {
            // A policy whose store fails is logged and skipped while the rest are still stored.
            // The callback still receives the full list, including the skipped ones.
            for (Policy policy : mPolicies) {
                try {
                    Log.d(TAG, "Storing policy: " + policy);
                    mPolicyStorage.store(policy);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, String.format("Storing policy error:%s policy:%s", e, policy));
                }
            }
            // The job counts as completed only after the callback returns, so a later submission
            // is queued behind it on the same executor.
            try {
                if (mCallback != null) {
                    mCallback.onPoliciesStored(AsyncPolicyStorageExecutor.this, mPolicies);
                }
            } finally {
                notifyJobCompleted();
            }
        }
    }

    /**
     * Small helper class used to run load operation in separate thread
     */
    private class LoadRunnable implements Runnable {

        private final IPolicyStorageCallback mCallback;

        public LoadRunnable(IPolicyStorageCallback callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            Log.d(TAG, "Loading policies");
            // Stays null when loading fails, and the callback then receives null.
            List<Policy> policies = null;
            try {
                policies = mPolicyStorage.load();
            } catch (IllegalStateException e) {
                Log.e(TAG, String.format("Loading policies error:%s", e));
            }
            try {
                if (mCallback != null) {
                    mCallback.onPoliciesLoaded(AsyncPolicyStorageExecutor.this, policies);
                }
            } finally {
                notifyJobCompleted();
            }
        }
    }

    /**
     * Only called while the caller already holds the monitor; synchronized here is reentrant.
     */
    private synchronized void createExecutorIfNeeded() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
            Log.d(TAG, "Executor created");
        }
    }

    private synchronized void dismissExecutor() {
        if (mExecutor != null) {
            // Nothing is queued here because the counter is zero. The next submission creates a
            // fresh executor.
            mExecutor.shutdown();
            mExecutor = null;
            Log.d(TAG, "Executor dismissed");
        }
    }

    private synchronized void notifyJobCompleted() {
        mJobsCounter--;
        if (mJobsCounter == 0) {
            dismissExecutor();
        }
    }

    /**
     * Storing list of policies.
     *
     * @param policies to store
     * @param callback to inform about result
     */
    public synchronized void storePolicies(List<Policy> policies, IPolicyStorageCallback callback) {
        // The counter is raised before submitting. notifyJobCompleted locks the same monitor, so a
        // job that finishes at once cannot decrement until this method returns.
        mJobsCounter++;
        createExecutorIfNeeded();
        // One worker thread runs stores and loads strictly in submission order, so storage is
        // never touched by two threads at once.
        mExecutor.submit(new StoreRunnable(policies, callback));
    }

    /**
     * Load list of policies
     *
     * @param callback to inform about result
     */
    public synchronized void loadPolicies(IPolicyStorageCallback callback) {
        mJobsCounter++;
        createExecutorIfNeeded();
        mExecutor.submit(new LoadRunnable(callback));
    }
}
