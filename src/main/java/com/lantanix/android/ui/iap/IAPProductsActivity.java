/*
 * Hosts the in-app purchase screens around one IAPSession. It hands the session to its fragments
 * through requestSession and keeps it across recreation by its id. On a fresh start it shows the
 * success fragment if the last purchase confirmation ended without an exception, and the product
 * list otherwise. Results from activities it started go to every receiver registered through the
 * dispatcher methods.
 */
package com.lantanix.android.ui.iap;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.iap.IAPManager;
import com.lantanix.android.iap.IAPSession;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Shows the available in-app purchase products, or the purchase confirmation when the session's
 * last purchase confirmation succeeded. Forwards activity results to registered receivers.
 */
public class IAPProductsActivity extends HTActivity implements IAPSessionProvider, IAPActivityResultDispatcher {

    private static final String KEY_SESSION_ID = "iap_session_id";
    private static final String TAG = IAPProductsActivity.class.getSimpleName();

    private IAPSession mIAPSession;
    /**
     * The copy-on-write set drops duplicate registrations and iterates over a snapshot, so a
     * receiver can unregister while results are being dispatched.
     */
    private final CopyOnWriteArraySet<IAPActivityResultReceiver> mActivityResultReceivers = new CopyOnWriteArraySet<>();

    public static Intent getLaunchIntent() {
        return new Intent(HTApplication.getAppContext(), IAPProductsActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is set up first because initFragments reads it, and the layout is set before
        // the fragment transaction so that R.id.container exists.
        initIAPSession(savedInstanceState);
        setContentView(R.layout.activity_iap_products);
        initFragments(savedInstanceState);
        initActionBar();
    }

    @Override
    public void onUpButtonPressed() {
        // Up pops one fragment when the back stack has entries, and leaves the activity only when
        // the stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SESSION_ID, mIAPSession.getId());
    }

    private void initFragments(final Bundle savedInstanceState) {
        // On recreation the FragmentManager restores the previous fragment itself, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            final Fragment fragment;
            if (mIAPSession.getLastOperation() == IAPSession.Operation.PRODUCT_PURCHASE_CONFIRMATION && mIAPSession.getLastException() == null) {
                fragment = new IAPProductPurchaseSuccessfulFragment();
            } else {
                fragment = new IAPProductsFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    private void initActionBar() {
        enableUpButton(true);
        updateActionBarTitle(getString(R.string.iap_products_action_bar_title));
    }

    private void initIAPSession(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key yields id 0. When getSession returns null for the id, the block below
            // creates a new session.
            final int sessionId = savedInstanceState.getInt(KEY_SESSION_ID, 0);
            mIAPSession = IAPManager.getInstance().getSession(sessionId);
            Log.d(TAG, "Using previous session: " + mIAPSession);
        }
        if (mIAPSession == null) {
            mIAPSession = IAPManager.getInstance().createSession();
        }
    }

    @Override
    public IAPSession requestSession() {
        return mIAPSession;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each receiver gets every result whatever its request code, so each receiver has to
        // filter for its own requests.
        super.onActivityResult(requestCode, resultCode, data);
        for (final IAPActivityResultReceiver receiver : mActivityResultReceivers) {
            receiver.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerActivityResultReceiver(final IAPActivityResultReceiver receiver) {
        mActivityResultReceivers.add(receiver);
    }

    @Override
    public void unregisterActivityResultReceiver(final IAPActivityResultReceiver receiver) {
        mActivityResultReceivers.remove(receiver);
    }

}
