package com.lantanix.android.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A {@link RetainedData} fragment that routes events to a callback provided by the target
 * fragment or the activity. Events that occur while no callback is available are queued
 * and delivered once a callback is set again.
 *
 * @param <T> the callback interface type
 */
public class RetainedDataWithCallback<T> extends RetainedData {

    /**
     * Supplies the callback for this fragment. A target fragment implementing this takes
     * precedence over the activity, and getCallback must return an instance of T because the
     * result is cast unchecked.
     */
    public interface IRetainedDataCallbackProvider<T> {
        public T getCallback();
    }

    private static final String TAG = RetainedDataWithCallback.class.getSimpleName();

    private Handler mHandler = new Handler();

    /**
     * currently held callback
     */
    private T mCallback;

    /**
     * a queue of events that occurred while the callback was null
     */
    private Queue<Event> mPendingEvents = new LinkedList<Event>();

    /**
     * Represents an event which can be forwarded to the callback
     */
    public abstract class Event implements Runnable {

        public abstract void deliverEvent(T callback);

        @Override
        public void run() {
            // With no callback the event is queued and later replayed in arrival order by
            // deliverPendingEvents.
            if (mCallback != null) {
                deliverEvent(mCallback);
            } else {
                mPendingEvents.offer(this);
            }
        }
    }

    /**
     * posts an event to the event queue. The event will be dispatched to the callback immediately if the callback is
     * non-null or queued otherwise.
     * @param e The event to deliver
     */
    public void submitEventToDeliver(Event e) {
        postRunnable(e);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses may refill mPendingEvents here from state written by onSavePendingEvents.
        onRestoreEvents(savedInstanceState);
    }

    /**
     * Allows a subclass to restore its event queue
     * @param savedInstance the saved state bundle
     */
    @SuppressWarnings("unused")
    protected void onRestoreEvents(Bundle savedInstance) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view is read-only, so a subclass can serialize the queue but not change it.
        onSavePendingEvents(outState, Collections.unmodifiableCollection(mPendingEvents));
    }

    /**
     * Allows a subclass to save its event queue
     * @param outBundle the state bundle
     * @param events the events that would be dispatched
     */
    @SuppressWarnings("unused")
    protected void onSavePendingEvents(Bundle outBundle, Collection<Event>  events) {
    }

    /**
     * sets the callback when the fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // The activity may be a new instance after a configuration change, so the callback is
        // looked up again on every resume.
        setActivity(getActivity());
    }

    /**
     * onPause implementation which stops callback forwarding and clears the queue if
     * the activity is finishing.
     */
    @Override
    public void onPause() {
        // The queue is cleared only when the activity is finishing. Events pending across a
        // configuration change survive and reach the recreated activity on resume.
        if (getActivity().isFinishing()) {
            clear();
        }
        // Dropping the callback before super.onPause means events arriving while paused are queued
        // rather than delivered to a paused activity.
        setActivity(null);
        super.onPause();
    }


    /**
     * clears the event queue.
     */
    public void clear() {
        mPendingEvents.clear();
    }

    /**
     * sets the callback from the activity the fragment is attached to
     * and dispatches events that are queued
     * @param activity the attached activity, or null to drop the callback
     */
    protected void setActivity(Activity activity) {
        if (activity != null) {
            mCallback = obtainCallback(activity);
            if (mCallback != null) {
                deliverPendingEvents();
            } else {
                // The callback stays null, so pending events remain queued until a later resume
                // finds a provider.
                Log.w(TAG, IRetainedDataCallbackProvider.class.getSimpleName() + " not found - events not delivered");
            }
        } else {
            mCallback = null;
        }
    }

    /**
     * Attempt to find an appropriate callback for the attached activity
     * using the {@link IRetainedDataCallbackProvider} interface. Supports both
     * activities and fragments.  Will use the fragment, if the fragment provides the
     * callback
     *
     * @param activity The activity holding this fragment
     * @return the callback if the activity or target fragment is valid
     */
    private T obtainCallback(Activity activity) {
        Fragment owningFragment = getTargetFragment();
        // A provider returning null is treated the same as having no provider.
        if (owningFragment instanceof IRetainedDataCallbackProvider) {
            return (T) ((IRetainedDataCallbackProvider) owningFragment).getCallback();
        } else if (activity instanceof IRetainedDataCallbackProvider) {
            return (T) ((IRetainedDataCallbackProvider)activity).getCallback();
        }
        return null;
    }

    /**
     * Delivers each pending event (empties the queue) to the currently registered
     * callback.
     */
    private void deliverPendingEvents() {
        Event pending;
        // deliverEvent is called directly rather than run, so an event cannot be queued again
        // while the queue is drained.
        while((pending = mPendingEvents.poll()) != null) {
            pending.deliverEvent(mCallback);
        }
    }
}
