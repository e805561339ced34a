/*
 * Lazily creates one Google Play billing helper per holder and blocks the caller until the
 * helper's asynchronous setup reports back. getIabHelper builds and sets up the helper on first
 * use, so callers share one instance. releaseIabHelper disposes it so that the next call sets up a
 * fresh one. Setup waits on a separate lock object, which the setup listener also uses to publish
 * its result.
 */
package com.lantanix.android.iap;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.lantanix.android.util.Log;

/**
 * Helper class a singleton wrapper around IabHelper to enable lazy initialization on non-UI thread and avoid multiple initialization.
 */
class IabHelperHolder {

    private static final String TAG = IabHelperHolder.class.getSimpleName();
    private final Context mContext;
    /**
     * Null until the first getIabHelper call, and null again after releaseIabHelper.
     */
    private IabHelper mHelper; //The instance of the Google Play in-app purchase helper.
    /**
     * Guards the setup result passed between the waiting thread and the setup-finished listener;
     * this is a separate lock from the holder's own monitor.
     */
    private final Object mLock = new Object();

    /**
     * Creates helper class and manager.
     * @param context The application's context.
     */
    public IabHelperHolder(final Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that a second caller waits for the first setup to finish instead of starting
     * another one.
     */
    public synchronized IabHelper getIabHelper() throws InterruptedException, IAPException {
        if (mHelper == null) {
            setupIabHelper();
        }
        return mHelper;
    }

    private void setupIabHelper() throws InterruptedException, IAPException {
        final String base64EncodedPublicKey = obtainPublicLicenseKey();
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        final IabResult[] iabSetupResult = {null};
        Log.d(TAG, "IabHelper setup start");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "onIabSetupFinished - result:" + result);
                synchronized (mLock) {
                    iabSetupResult[0] = result;
                    mLock.notifyAll();
                }
            }
        });
        synchronized (mLock) {
            // If the listener has already run, the result is non-null and no wait happens; the
            // loop also keeps waiting after a spurious wakeup.
            while (iabSetupResult[0] == null) {
                mLock.wait();
            }
        }
        final IabResult result = iabSetupResult[0];
        Log.d(TAG, "IabHelper setup finished - success:" + result.isSuccess());
        // A failed setup reaches the caller as IAB_HELPER_SETUP_FAILURE.
        if (!result.isSuccess()) {
            throw new IAPException(IAPException.ErrorCode.IAB_HELPER_SETUP_FAILURE);
        }
    }

    /**
     * Builds the license key by XOR-decoding two Base64 literals with different keys and joining
     * the two results.
     */
    private String obtainPublicLicenseKey() {
        final XOREncoder encoder1 = new XOREncoder("com.lantanix.android"); //first half of the key is XOR-ed with the package name
        final XOREncoder encoder2 = new XOREncoder(new StringBuilder("LiYkbDAFND0nCQ8YHEUIKV0FXyslMiorbzggNjI0ViUkPWcjLQM5LCg1Ji4GQyEfLBFSCk8sLFcRDQ8VJSwNMDxZASNAPzsLWywgOEYwAlE+CgQQNj4eRx8+Qz8oVy8hOXo0Kh41JT4OKBw9SyM1JEpWIiE6IF0ZBwk+JRtTElcAYlYLLwtOJhczLEtSHAAeDRFcKVwqXjYrFx8kNgodJUs7VjMRBR8RVz0keA0rORktBSgBJl0HBQAZOwM8W1gcQRcIHA==").reverse().toString()); //second half is XOR-ed with the reversed encoded first half
        final String part1 = encoder1.decode("LiYkbDAFND0nCQ8YHEUIKV0FXyslMiorbzggNjI0ViUkPWcjLQM5LCg1Ji4GQyEfLBFSCk8sLFcRDQ8VJSwNMDxZASNAPzsLWywgOEYwAlE+CgQQNj4eRx8+Qz8oVy8hOXo0Kh41JT4OKBw9SyM1JEpWIiE6IF0ZBwk+JRtTElcAYlYLLwtOJhczLEtSHAAeDRFcKVwqXjYrFx8kNgodJUs7VjMRBR8RVz0keA0rORktBSgBJl0HBQAZOwM8W1gcQRcIHA==");
        final String part2 = encoder2.decode("TFMQDC86YGEXMWEgWxshCAI1Mw8iUSgIBQ8eG00KYHk/AAkPA1cRPAJuC3cnYhoXWytgfg8OLnwTbhEvJAMjFBQfHhkEIDElSnQKeTseNiRDBxw/IC0xeA0IKgsvNjUWOTthAEEeJDgvGyMccBI5BSUYCjtcF0g+fyUzPh4DZAZpfhsdQDc2egJUOAMcAQASXA4sBldcKHsWF1IFbBVUJCQODX8zIBAcBT09IBclBywpNhYUJkcmE2JwFXUCFA8IMmkqAQ==");
        return part1 + part2;
    }

    /**
     * Synchronized with getIabHelper, so a release cannot interleave with setup; nulling the field
     * makes the next getIabHelper call run setup again.
     */
    public synchronized void releaseIabHelper() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }


}
