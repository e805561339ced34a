/*
 * Holds one app-wide IAPManager that creates purchase sessions, registers each by its id, and
 * looks them up later. Every session gets the same context and the same IabHelperHolder.
 */
package com.lantanix.android.iap;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.lantanix.android.HTApplication;

public class IAPManager {

    /**
     * Created when the class is first initialized, so the application context must be obtainable
     * by then.
     */
    private static final IAPManager sInstance = new IAPManager(HTApplication.getAppContext());

    private SparseArray<IAPSession> mSessions;
    private IabHelperHolder mIabHelperHolder;
    private final Context mContext;

    public static IAPManager getInstance() {
        return sInstance;
    }

    private IAPManager(Context context) {
        mSessions = new SparseArray<>();
        mContext = context;
        mIabHelperHolder = new IabHelperHolder(context);
    }

    /**
     * Handler() binds to the calling thread's Looper, so this overload must be called on a thread
     * that has one, typically the main thread.
     */
    public synchronized IAPSession createSession() {
        return createSession(new Handler());
    }

    public synchronized IAPSession createSession(Handler callbackHandler) {
        IAPSession session = new IAPSession(mContext, mIabHelperHolder, callbackHandler);
        // A session whose id is already registered replaces the earlier entry.
        mSessions.put(session.getId(), session);
        return session;
    }

    /**
     * Returns null for an id that no session was registered under.
     */
    public synchronized IAPSession getSession(int sessionId) {
        return mSessions.get(sessionId);
    }

}
