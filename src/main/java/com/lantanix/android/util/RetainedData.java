package com.lantanix.android.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A UI-less fragment that is retained across activity re-creation, so an operation it runs and the
 * data it holds survive configuration changes. Instances are registered in the activity's
 * FragmentManager under a tag through the static helpers.
 */
public class RetainedData extends Fragment {

    /**
     * Bound to the main looper, so runnables posted from operation threads run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Runs the runnable on the main thread.
     */
    protected void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * @return the retained data added under tag, or null when there is none
     */
    public static RetainedData getRetainedData(Activity activity, String tag) {
        return (RetainedData) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds the retained data to the activity under tag. The transaction is only committed; it is
     * executed with the activity's next pending transactions.
     */
    public static void setRetainedData(Activity activity, RetainedData data, String tag) {
        activity.getFragmentManager().beginTransaction().add(data, tag).commitAllowingStateLoss();
    }

    /**
     * Removes the retained data from the activity, which destroys it.
     */
    public static void removeRetainedData(Activity activity, RetainedData data) {
        activity.getFragmentManager().beginTransaction().remove(data).commitAllowingStateLoss();
    }
}
