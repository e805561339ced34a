/*
 * Base for background work that a subclass ends by calling finish() or finish(e) from any thread.
 * The finished flag and exception are then set, onFinished runs and the callback fires, all on the
 * handler's thread. A callback attached after finishing is notified at once, so callers need not
 * race against completion.
 */
package com.lantanix.android.async;

import android.os.Handler;
import android.os.Looper;

/**
 * The callback will always be called in UI thread.
 */
public class BaseAsyncOperation implements IAsyncOperation {

    private final Handler mMainThreadHandler;
    private boolean mOperationFinished = false;
    private Exception mException;
    private IAsyncOperationCallback mCallback;

    public BaseAsyncOperation() {
        // A no-argument Handler binds to the calling thread's Looper, so this constructor must run
        // on the main thread for posts to land there.
        this(new Handler());
    }

    public BaseAsyncOperation(Handler handler) {
        mMainThreadHandler = handler;
    }

    @Override
    public void setCallback(IAsyncOperationCallback callback) {
        mCallback = callback;
        if (isFinished()) {
            notifyCallback();
        }
    }

    private void notifyCallback() {
        if (isMainThread()) {
            if (mCallback != null) {
                mCallback.onOperationFinish(this);
            }
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCallback();
                }
            });
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

    @Override
    public boolean isFinished() {
        return mOperationFinished;
    }

    @Override
    public boolean isSuccess() {
        // This is also true before finish, so check isFinished first.
        return mException == null;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    protected final void finish() {
        finish(null);
    }

    protected final void finish(final Exception e) {
        if (isMainThread()) {
            handleOperationFinish(e);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleOperationFinish(e);
                }
            });
        }
    }

    private void handleOperationFinish(Exception e) {
        // State is set before onFinished so that overrides see the outcome.
        mOperationFinished = true;
        mException = e;
        onFinished();
        notifyCallback();
    }

    protected void onFinished() {
        // To be overridden by subclasses
    }
}
