package com.lantanix.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

/**
 * A thread running a Looper that executes posted runnables one after another. Runnables posted
 * before the looper is ready are kept and posted as soon as it is.
 */
public class PendingLoopThread extends Thread {

    private Handler mHandler;

    private final List<Runnable> mPendingRunnables = new LinkedList<Runnable>();

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mHandler = new Handler(Looper.myLooper());
            for (Runnable runnable : mPendingRunnables) {
                mHandler.post(runnable);
            }
            mPendingRunnables.clear();
        }
        Looper.loop();
    }

    /**
     * Queues the runnable to run on this thread.
     */
    public synchronized void post(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            mPendingRunnables.add(runnable);
        }
    }

    /**
     * Ends the loop once the runnables already queued have run.
     */
    public void stopLooping() {
        post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }
}
