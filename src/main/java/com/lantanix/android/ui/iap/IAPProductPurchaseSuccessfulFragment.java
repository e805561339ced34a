/*
 * Tells the user a purchase succeeded. It shows a line with the app name filled in and the
 * purchased product's detail lines when the session has a purchased product. A Get started button
 * finishes the hosting activity. The session comes from the activity, which must implement
 * IAPSessionProvider and return a non-null session. The detail lines are shown by
 * DetailsListAdapter inside a LinearListView.
 */
package com.lantanix.android.ui.iap;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.lantanix.android.R;
import com.lantanix.android.iap.IAPProduct;
import com.lantanix.android.iap.IAPSession;

import java.util.List;

/**
 * Contains a set of views that informs a user that the purchase was successful.
 */
public class IAPProductPurchaseSuccessfulFragment extends Fragment {

    private IAPSession mSession;
    private TextView mProductInfo;
    private LinearListView mProductDetails;
    private Button mGetStartedButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not an IAPSessionProvider,
        // and a null session fails at once with IllegalArgumentException.
        final IAPSessionProvider sessionProvider = (IAPSessionProvider) getActivity();
        mSession = sessionProvider.requestSession();
        if (mSession == null) {
            throw new IllegalArgumentException("IAPSession is null");
        }

        final View view = inflater.inflate(R.layout.fragment_iap_product_purchase_successful, null);

        mProductInfo = (TextView) view.findViewById(R.id.iap_purchased_plan_info);
        final String applicationName = getString(R.string.app_name);
        // The app name is passed as the format argument of the short-info string.
        final String productInfoWithApplicationNameInserted = getString(
                R.string.iap_purchased_plan_short_info, applicationName);
        mProductInfo.setText(productInfoWithApplicationNameInserted);

        mProductDetails = (LinearListView) view.findViewById(R.id.iap_purchased_plan_details);
        final IAPProduct purchasedProduct = mSession.getPurchasedProduct();
        // Without a purchased product the details list is hidden rather than left empty.
        if(purchasedProduct != null) {
            mProductDetails.setVisibility(View.VISIBLE);
            mProductDetails.setAdapter(new DetailsListAdapter(getActivity(), mSession.getPurchasedProduct().getDetails()));
        } else {
            mProductDetails.setVisibility(View.GONE);
        }

        mGetStartedButton = (Button) view.findViewById(R.id.iap_get_started_button);
        mGetStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Adapter over a plain list of detail strings, one text row per entry. Every item id is 0, so
     * rows carry no stable identity.
     */
    private static class DetailsListAdapter extends BaseAdapter {

        private final Context mContext;
        private final List<String> mDetails;

        public DetailsListAdapter(final Context context, final List<String> details) {
            mContext = context;
            mDetails = details;
        }

        @Override
        public int getCount() {
            return mDetails.size();
        }

        @Override
        public Object getItem(final int position) {
            return mDetails.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows are inflated only when there is no view to reuse. Inflating with a null parent
            // drops the layout's own size settings, so width MATCH_PARENT and height WRAP_CONTENT
            // are set here as LinearLayout params.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.iap_purchased_product_details_entry, null
                );
                convertView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
            }
            // Reused rows are given the text for their new position each time.
            final TextView value = (TextView) convertView.findViewById(R.id.iap_details_entry_text);
            value.setText((String)getItem(position));
            return convertView;
        }

    }

}
