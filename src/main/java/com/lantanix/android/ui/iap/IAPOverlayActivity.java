/*
 * Covers the screen with an animated progress indicator while an IAPSession confirms a purchase or
 * fetches unconfirmed purchases, then finishes with a result. The session is found from the id in
 * the intent extras or the saved state, or created new when no id is given. The session listener
 * is attached only between onResume and onPause, so onResume first checks whether the work already
 * ended while no listener was attached. Errors go to IAPErrorHandler, whose dialog calls back
 * through getCallback with Retry or Close.
 */
package com.lantanix.android.ui.iap;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.iap.IAPManager;
import com.lantanix.android.iap.IAPPurchase;
import com.lantanix.android.iap.IAPSession;
import com.lantanix.android.iap.IAPSessionListener;
import com.lantanix.android.iap.SimpleIAPSessionListener;
import com.lantanix.android.util.Log;

import java.util.List;

public class IAPOverlayActivity extends Activity implements IAPErrorHandler.CallbackProvider {

    public static final String SESSION_ID = "session_id";
    /**
     * Sentinel meaning no session id was passed; restoreSession then creates a new session.
     */
    private static final int SESSION_ID_NDEF = -1;
    private IAPSession mSession;

    private final IAPErrorHandler.Callback callbacks = new IAPErrorHandler.Callback() {

        @Override
        public void onConfirm(final int sessionId) {
            // Answers for other sessions are ignored. Confirming an error calls Common.closeApp
            // and finishes without setting a result, so the caller gets RESULT_CANCELED.
            if (mSession.getId() == sessionId) {
                Common.closeApp(IAPOverlayActivity.this);
                finish();
            }
        }

        @Override
        public void onRetry(final int sessionId) {
            if (mSession.getId() == sessionId) {
                // Retries the session's last operation; the overlay stays open and the listener
                // keeps waiting for its outcome.
                mSession.retryLastOperation();
            }
        }

    };

    private final IAPSessionListener sessionListener = new SimpleIAPSessionListener() {

        @Override
        public void onProductPurchaseConfirmationSuccess(final IAPSession session,
                                                         final IAPPurchase purchase) {
            setResult(RESULT_OK);
            Log.d("IAPOverlayActivity", "setting RESULT_OK in onProductPurchaseConfirmationSuccess");
            finish();
        }

        @Override
        public void onProductPurchaseConfirmationError(final IAPSession session,
                                                       final IAPPurchase purchase, final Throwable exception) {
            IAPErrorHandler.onException(IAPOverlayActivity.this, session);
        }

        @Override
        public void onUnconfirmedPurchasesFetchSuccess(final IAPSession session,
                                                       final List<IAPPurchase> unconfirmedPurchases) {
            setResult(RESULT_OK);
            Log.d("IAPOverlayActivity", "setting RESULT_OK in onUnconfirmedPurchasesFetchSuccess");
            finish();
        }

        @Override
        public void onUnconfirmedPurchasesFetchError(final IAPSession session,
                                                     final Throwable exception) {
            IAPErrorHandler.onException(IAPOverlayActivity.this, session);
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_confirmation_overlay);
        // The session must be set up here because onResume reads it right after onCreate.
        initIAPSession(savedInstanceState);
        // Set Animation on progress bar
        ImageView img = (ImageView)findViewById(android.R.id.progress);
        img.setBackgroundResource(R.drawable.iap_progress);
        // The cast relies on the iap_progress drawable being an animation list.
        AnimationDrawable anim = (AnimationDrawable) img.getBackground();
        if (anim != null && !anim.isRunning()) {
            anim.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSession.removeListener(sessionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches work that ended while the activity was paused and no listener was attached. A
        // confirmed purchase finishes with RESULT_OK, and NONE, meaning nothing has run yet,
        // finishes with RESULT_CANCELED. Any other operation that has already ended leaves the
        // overlay open and waiting for listener events.
        if (!mSession.isOperationInProgress() && mSession.getLastException() == null) {
            switch (mSession.getLastOperation()) {
                case PRODUCT_PURCHASE_CONFIRMATION:
                    Log.d("IAPOverlayActivity", "setting RESULT_OK in onResume");
                    setResult(RESULT_OK);
                    finish();
                    break;
                case NONE:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
        mSession.addListener(sessionListener);
    }

    private void initIAPSession(final Bundle savedInstanceState) {
        int sessionId;
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            sessionId = extras != null && extras.containsKey(SESSION_ID)
                    ? extras.getInt(SESSION_ID) : SESSION_ID_NDEF;
        } else {
            // After recreation the saved id takes priority over the intent, keeping the overlay on
            // the same session.
            sessionId = savedInstanceState.getInt(SESSION_ID, SESSION_ID_NDEF);
        }
        restoreSession(sessionId);
    }

    private void restoreSession(final int sessionId) {
        if (sessionId == SESSION_ID_NDEF) {
            mSession = IAPManager.getInstance().createSession();
        } else {
            mSession = IAPManager.getInstance().getSession(sessionId);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated activity reattach to the running session instead of
        // starting a new one.
        outState.putInt(SESSION_ID, mSession.getId());
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled while the overlay is shown
    }

    @Override
    public IAPErrorHandler.Callback getCallback() {
        return callbacks;
    }

}
