/*
 * Shows the products of an IAPSession obtained from the hosting activity, starts a purchase when a
 * row's buy button is clicked, and moves to a success screen once a purchase is confirmed. The
 * fragment listens to the session only between onResume and onPause.
 * updateViewsAccordingToSessionState turns the session's last operation into a loading indicator
 * or an overlay activity. Activity results arrive through the host's IAPActivityResultDispatcher:
 * overlay results are handled here and all others go to the session. Errors are passed to
 * IAPErrorHandler, which calls back through getCallback, and each row's expanded-details flag
 * survives recreation in a nested Bundle.
 */
package com.lantanix.android.ui.iap;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lantanix.android.R;
import com.lantanix.android.iap.IAPProduct;
import com.lantanix.android.iap.IAPPurchase;
import com.lantanix.android.iap.IAPSession;
import com.lantanix.android.iap.IAPSessionListener;
import com.lantanix.android.iap.SimpleIAPSessionListener;
import com.lantanix.android.util.Log;

import java.util.List;
import java.util.Map;

public class IAPProductsFragment extends Fragment implements IAPActivityResultReceiver, IAPErrorHandler.CallbackProvider {

    private static final String TAG = IAPProductsFragment.class.getSimpleName();

    private static final String KEY_ADAPTER_PRODUCTS_UI_STATE = "adapter_products_ui_state";
    /**
     * Request code for the overlay activity; purchases are started with request code 0, so
     * onActivityResult can tell the two apart (0x666 versus 0).
     */
    private static final int REQUEST_SHOW_OVERLAY = 0x666;

    private IAPSession mSession;
    private ListView mProductListView;
    private IAPProductsAdapter mProductsAdapter;
    private ProgressBar mProductsLoadIndicator;
    private View mPurchaseConfirmationInProgressOverlay;

    /**
     * The most recently saved row state; it is kept in this field as well as in the saved Bundle
     * so onResume can reapply it when this instance survives without a new saved Bundle.
     */
    private Bundle mAdapterProductsUiState;

    /**
     * Registered in onResume and removed in onPause, so these callbacks touch views only while the
     * fragment is resumed.
     */
    final IAPSessionListener sessionListener = new SimpleIAPSessionListener() {
        @Override
        public void onProductsFetchSuccess(IAPSession session, List<IAPProduct> products, Map<String, IAPPurchase> unconfirmedPurchases) {
            updateViewsAccordingToSessionState();

            // The no-products view is attached only once a fetch has returned, so the list cannot
            // show it before any products have been fetched.
            mProductListView.setEmptyView(getView().findViewById(R.id.iap_no_products_info));
            mProductsAdapter.setProducts(products);
            mProductsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProductsFetchError(IAPSession session, Throwable exception) {
            updateViewsAccordingToSessionState();
            IAPErrorHandler.onException(getActivity(), session, IAPProductsFragment.this);
        }

        @Override
        public void onProductPurchaseFlowSuccess(IAPSession session, IAPProduct product, IAPPurchase purchase) {
            updateViewsAccordingToSessionState();

        }

        @Override
        public void onProductPurchaseFlowError(IAPSession session, IAPProduct product, Throwable exception) {
            IAPErrorHandler.onException(getActivity(), session, IAPProductsFragment.this);
        }

        @Override
        public void onProductPurchaseConfirmationSuccess(IAPSession session, IAPPurchase purchase) {
            updateViewsAccordingToSessionState();
            // A confirmed purchase leaves this screen for the success fragment.
            proceedToTransactionSuccessfulScreen();
        }

        @Override
        public void onProductPurchaseConfirmationError(IAPSession session, IAPPurchase purchase, Throwable exception) {
            updateViewsAccordingToSessionState();
            IAPErrorHandler.onException(getActivity(), session, IAPProductsFragment.this);
        }

        @Override
        public void onUnconfirmedPurchasesFetchSuccess(IAPSession session, List<IAPPurchase> unconfirmedPurchases) {
            updateViewsAccordingToSessionState();
            // Unconfirmed purchases found by the session also lead to the success screen.
            proceedToTransactionSuccessfulScreen();
        }

        @Override
        public void onUnconfirmedPurchasesFetchError(IAPSession session, Throwable exception) {
            updateViewsAccordingToSessionState();
            IAPErrorHandler.onException(getActivity(), session, IAPProductsFragment.this);
        }
    };

    /**
     * Given to the adapter, which calls it from every row's buy button.
     */
    IAPProductsAdapter.OnProductPurchaseClickListener productPurchaseClickListener = new IAPProductsAdapter.OnProductPurchaseClickListener() {
        @Override
        public void onProductPurchaseClick(IAPProduct product) {
            try {
                Log.d(TAG, "Product purchase initialized: " + product.getTitle());
                final boolean AutoConfirmMode = true;
                // Request code 0 sends the eventual result through onActivityResult to
                // finishProductPurchaseFlow.
                mSession.initializeProductPurchaseFlow(IAPProductsFragment.this.getActivity(), 0, product, AutoConfirmMode);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Error while initializing purchase flow: " + e);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host activity to implement IAPSessionProvider; a null session
        // makes view creation fail at once.
        mSession = ((IAPSessionProvider)getActivity()).requestSession();
        if (mSession == null) {
            throw new IllegalArgumentException("IAPSession is null");
        }

        View view = inflater.inflate(R.layout.fragment_iap_products, null);

        mProductListView = (ListView) view.findViewById(R.id.iap_product_list);
        mProductsAdapter = new IAPProductsAdapter(getActivity());
        mProductsAdapter.setOnProductPurchaseClickListener(productPurchaseClickListener);
        mProductListView.setAdapter(mProductsAdapter);

        mProductsLoadIndicator = (ProgressBar) view.findViewById(R.id.iap_loading_progress_indicator);

        mPurchaseConfirmationInProgressOverlay = view.findViewById(R.id.iap_purchase_confirmation_in_progress_overlay);


        // A state already held in the field takes precedence over savedInstanceState, since it
        // comes from the latest save of this same instance.
        if(mAdapterProductsUiState == null && savedInstanceState != null) {
            mAdapterProductsUiState = savedInstanceState.getBundle(KEY_ADAPTER_PRODUCTS_UI_STATE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume session: " + mSession);

        // Both are hidden first; updateViewsAccordingToSessionState below shows the indicator
        // again if a fetch is still running.
        mProductsLoadIndicator.setVisibility(View.GONE);
        mPurchaseConfirmationInProgressOverlay.setVisibility(View.GONE);

        // Added before any fetch starts, so no callback from that fetch can be missed.
        mSession.addListener(sessionListener);

        List<IAPProduct> products = mSession.getProducts();
        if (products != null) {
            // setProducts rebuilds every row collapsed, so the saved row state can only be
            // restored after it.
            mProductsAdapter.setProducts(products);
            mProductsAdapter.notifyDataSetChanged();

            if(mAdapterProductsUiState != null) {
                mProductsAdapter.restoreProductsUiState(mAdapterProductsUiState);
            }
        }

        // Fetches only on a first visit: nothing is running, no error is pending, and the
        // session's last operation is NONE; any other last operation is left alone.
        if (!mSession.isOperationInProgress() && mSession.getLastException() == null) {
            switch(mSession.getLastOperation()) {
                case NONE:
                    mSession.fetchProducts();
                    break;
            }
        }

        updateViewsAccordingToSessionState();

        // An error left on the session, such as one raised while the fragment was paused, is
        // reported again on each resume.
        if (mSession.getLastException() != null) {
            IAPErrorHandler.onException(getActivity(), mSession, this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        Bundle adapterProductsUiState = new Bundle();
        mProductsAdapter.saveProductsUiState(adapterProductsUiState);
        outState.putBundle(KEY_ADAPTER_PRODUCTS_UI_STATE, adapterProductsUiState);

        // Also kept in the field for onResume and for a later onCreateView on this instance.
        mAdapterProductsUiState = adapterProductsUiState;
    }

    private void updateViewsAccordingToSessionState() {
        // The indicator is visible only when the last operation is a products fetch that is still
        // running.
        boolean isProductsFetchInProgress = isOperationInProgress(IAPSession.Operation.PRODUCTS_FETCH);
        mProductsLoadIndicator.setVisibility(isProductsFetchInProgress ? View.VISIBLE : View.GONE);

        // True whenever the last operation is a purchase confirmation, running or finished, so a
        // later call can start the overlay again.
        final boolean isPurchaseConfirmationInProgress = mSession.getLastOperation() == IAPSession.Operation.PRODUCT_PURCHASE_CONFIRMATION;
        if(isPurchaseConfirmationInProgress) {
            startOverlayActivity();
        }
    }

    private void startOverlayActivity() {
        Intent intent = new Intent(getActivity(), IAPOverlayActivity.class);
        intent.putExtra("session_id", mSession.getId());
        // REORDER_TO_FRONT brings an existing overlay activity forward instead of starting another
        // copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, REQUEST_SHOW_OVERLAY);
    }

    private boolean isOperationInProgress(IAPSession.Operation operation) {
        return mSession.getLastOperation() == operation && mSession.isOperationInProgress();
    }

    /**
     * The host must implement IAPActivityResultDispatcher; registering here is how activity
     * results reach onActivityResult in this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((IAPActivityResultDispatcher)getActivity()).registerActivityResultReceiver(this);
    }

    /**
     * Unregisters before super.onDetach, while getActivity still returns the host.
     */
    @Override
    public void onDetach() {
        ((IAPActivityResultDispatcher)getActivity()).unregisterActivityResultReceiver(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mSession.removeListener(sessionListener);
        super.onPause();
    }

    private void proceedToTransactionSuccessfulScreen() {
        // Logs the caller's method name, taken from the stack frame one above this method.
        Log.d(TAG, "calling transition form:" + new Throwable().getStackTrace()[1].getMethodName());

        // Whatever fragment sits in R.id.container is removed in the same transaction that adds
        // the success fragment to R.id.container2, so both changes take effect together with the
        // slide-in animation.
        Fragment previousFragment = getActivity().getFragmentManager().findFragmentById(R.id.container);
        Fragment fragment = new IAPProductPurchaseSuccessfulFragment();
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_in_from_top, R.animator.remain)
                .add(R.id.container2, fragment);
        if(previousFragment != null)

            transaction.remove(previousFragment);

        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult request:%d result:%d", requestCode, resultCode));

        // Overlay results are handled here; any other request code, such as the 0 used for
        // purchases, goes to the session's purchase flow.
        if (requestCode == REQUEST_SHOW_OVERLAY) {
            handleRequestShowOverlay(resultCode, data);
        } else {
            mSession.finishProductPurchaseFlow(requestCode, resultCode, data);
        }
    }

    private void handleRequestShowOverlay(int resultCode, Intent data) {
        switch(resultCode) {
            case Activity.RESULT_OK:
                proceedToTransactionSuccessfulScreen();
                break;

            // Cancel and any unknown result code re-read the session state, which reopens the
            // overlay if the last operation is still a purchase confirmation.
            case Activity.RESULT_CANCELED:
            default:
                updateViewsAccordingToSessionState();
                break;

        }
    }


    /**
     * Both callbacks ignore ids of other sessions, so a callback carrying another session's id has
     * no effect.
     */
    private IAPErrorHandler.Callback errorHandlerCallback = new IAPErrorHandler.Callback() {
        @Override
        public void onRetry(int sessionId) {
            Log.d(TAG, "IAPErrorHandler.Callback onRetry session: " + String.valueOf(mSession));

            if (mSession.getId() == sessionId) {
                mSession.retryLastOperation();
                // Refreshes the views so a retried products fetch shows the loading indicator
                // again.
                updateViewsAccordingToSessionState();
            }
        }

        @Override
        public void onConfirm(int sessionId) {
            Log.d(TAG, "IAPErrorHandler.Callback onConfirm session: " + String.valueOf(mSession));

            if (mSession.getId() == sessionId) {
                // Only a failed products fetch or purchase confirmation closes the hosting
                // activity; other operations keep the screen open.
                switch (mSession.getLastOperation()) {
                    case PRODUCTS_FETCH:
                    case PRODUCT_PURCHASE_CONFIRMATION:
                        // close the hosting activity
                        getActivity().finish();
                        break;
                }
            }
        }
    };

    /**
     * Lets IAPErrorHandler obtain this fragment's retry and confirm callback.
     */
    @Override
    public IAPErrorHandler.Callback getCallback() {
        return errorHandlerCallback;
    }


}
