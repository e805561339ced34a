/*
 * Lists purchasable products as rows with title, price, recurrence, description, a collapsible
 * list of detail strings and a buy button. Each product is wrapped with its own expanded/collapsed
 * flag and a details adapter built on demand, so that flag stays with the product rather than with
 * the recycled row view. getView reuses row views through a ViewHolder whose two click listeners
 * are rebound to the current product on every bind. Buy clicks go to the listener given to
 * setOnProductPurchaseClickListener. The expanded flags can be written to a Bundle keyed by
 * product id and read back from it.
 */
package com.lantanix.android.ui.iap;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.lantanix.android.R;
import com.lantanix.android.iap.IAPProduct;

import java.util.ArrayList;
import java.util.List;

public class IAPProductsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Rebuilt by setProducts; the owner must call notifyDataSetChanged afterwards, because this
     * class never does.
     */
    private List<IAPProductWrapper> mProducts = new ArrayList<IAPProductWrapper>();
    /**
     * Read at click time, so it may be set or replaced after rows exist; while it is null, buy
     * clicks do nothing.
     */
    private OnProductPurchaseClickListener mProductPurchaseClickListener;

    public IAPProductsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces every wrapper, so all products start collapsed again; restoreProductsUiState must
     * run after this call to bring back saved flags.
     */
    public void setProducts(List<IAPProduct> products) {
        mProducts.clear();
        for (IAPProduct product : products) {
            mProducts.add(new IAPProductWrapper(product));
        }
    }

    public void setOnProductPurchaseClickListener(OnProductPurchaseClickListener listener) {
        mProductPurchaseClickListener = listener;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Object getItem(int position) {
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        IAPProductWrapper product = mProducts.get(position);
        ViewHolder viewHolder;
        // A null convertView means a new row: it is inflated, its child views are looked up once
        // and the holder is kept in the tag; otherwise the holder from that earlier inflation is
        // reused.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout.iap_product_list_item, null);
            viewHolder = createAndSetupViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, which is what points the row's listeners at this
        // position's product.
        updateViews(product, viewHolder);
        return convertView;
    }

    private ViewHolder createAndSetupViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.productTitle = (TextView) convertView.findViewById(R.id.iap_product_title);
        viewHolder.productPrice = (TextView) convertView.findViewById(R.id.iap_product_price);
        viewHolder.productRecurrence = (TextView) convertView.findViewById(R.id.iap_product_recurrence);
        viewHolder.productDescription = (TextView) convertView.findViewById(R.id.iap_product_description);
        viewHolder.productDetails = (LinearListView) convertView.findViewById(R.id.iap_product_details);
        viewHolder.productDetailsSwitcher = (TextView) convertView.findViewById(R.id.iap_product_details_switcher);
        // Each row view gets one switcher listener and one purchase listener; they hold no product
        // until updateViews sets one.
        viewHolder.productDetailsSwitcherListener = new ProductDetailsSwitcherClickListener();
        viewHolder.productDetailsSwitcher.setOnClickListener(viewHolder.productDetailsSwitcherListener);
        viewHolder.buyButton = (Button) convertView.findViewById(R.id.iap_product_buy);
        viewHolder.productPurchaseButtonClickListener = new ProductPurchaseButtonClickListener();
        viewHolder.buyButton.setOnClickListener(viewHolder.productPurchaseButtonClickListener);
        return viewHolder;
    }

    private void updateViews(IAPProductWrapper productWrapper, ViewHolder viewHolder) {
        IAPProduct product = productWrapper.getIAPProduct();
        viewHolder.productTitle.setText(product.getTitle());
        viewHolder.productPrice.setText(product.getPrice());
        viewHolder.productRecurrence.setText(product.getRecurrence());
        viewHolder.productDescription.setText(product.getDescription());

        // Without this rebinding, a recycled row would expand or buy the product it showed before.
        viewHolder.productDetailsSwitcherListener.setProduct(productWrapper);
        viewHolder.productDetailsSwitcherListener.setViews(viewHolder.productDetailsSwitcher, viewHolder.productDetails);
        // Applies the wrapper's stored flag, so a row scrolled back into view shows the same
        // expanded state it had.
        updateDetailsView(mContext, productWrapper, viewHolder.productDetailsSwitcher, viewHolder.productDetails);

        viewHolder.productPurchaseButtonClickListener.setProduct(productWrapper);
    }

    /**
     * Shared by row binding and by the switcher click so both paths draw the row the same way:
     * expanded shows the 'less' label and the details, collapsed shows the 'more' label and
     * removes the list from layout with GONE.
     */
    private static void updateDetailsView(Context context, IAPProductWrapper productWrapper, TextView detailsSwitcher, LinearListView detailsView) {
        if (productWrapper.isDetailsViewEnabled()) {
            detailsSwitcher.setText(R.string.iap_view_less_details);
            // Built on the first expand and reused from the wrapper after that.
            ListAdapter adapter = productWrapper.getDetailsListAdapter(context);
            detailsView.setAdapter(adapter);
            detailsView.setVisibility(View.VISIBLE);
        } else {
            detailsSwitcher.setText(R.string.iap_view_more_details);
            detailsView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes one ProductUIState per product under its id; if two products share an id, the later
     * one overwrites the earlier.
     */
    public void saveProductsUiState(Bundle bundle) {
        for(IAPProductWrapper product : mProducts) {
            ProductUIState state = ProductUIState.fromProduct(product);
            bundle.putParcelable(product.getIAPProduct().getId(), state);
        }
    }

    public void restoreProductsUiState(Bundle bundle) {
        for(IAPProductWrapper product : mProducts) {
            // A product with no saved entry, for example one added since the save, keeps its
            // current flag.
            ProductUIState state = bundle.getParcelable(product.getIAPProduct().getId());
            if (state != null) {
                product.setDetailsViewEnabled(state.detailsViewEnabled);
            }
        }
    }


    public interface OnProductPurchaseClickListener {
        void onProductPurchaseClick(IAPProduct product);
    }

    /**
     * Caches a row's child views and listeners so findViewById runs only when the row is first
     * inflated.
     */
    private static class ViewHolder {
        public TextView productTitle;
        public TextView productPrice;
        public TextView productRecurrence;
        public TextView productDescription;
        public LinearListView productDetails;
        public TextView productDetailsSwitcher;
        public ProductDetailsSwitcherClickListener productDetailsSwitcherListener;
        public Button buyButton;

        public ProductPurchaseButtonClickListener productPurchaseButtonClickListener;
    }

    /**
     * Pairs a product with UI state that must survive row recycling: whether its details are
     * shown, and its details adapter.
     */
    private static class IAPProductWrapper {
        private final IAPProduct mProduct;
        private boolean mDetailsViewEnabled;
        private ListAdapter mDetailsListAdapter;

        public IAPProductWrapper(IAPProduct product) {
            mProduct = product;
        }

        public IAPProduct getIAPProduct() {
            return mProduct;
        }

        public boolean isDetailsViewEnabled() {
            return mDetailsViewEnabled;
        }

        public void setDetailsViewEnabled(boolean detailsViewEnabled) {
            mDetailsViewEnabled = detailsViewEnabled;
        }

        public void toggleDetailsView() {
            mDetailsViewEnabled = !mDetailsViewEnabled;
        }

        /**
         * The context passed on the first call is the one the cached adapter keeps; contexts
         * passed later are ignored.
         */
        public ListAdapter getDetailsListAdapter(Context context) {
            if (mDetailsListAdapter == null) {
                mDetailsListAdapter = new DetailsListAdapter(context, mProduct.getDetails());
            }
            return mDetailsListAdapter;
        }
    }

    /**
     * Non-static so it can read the adapter's current purchase listener.
     */
    private class ProductPurchaseButtonClickListener implements View.OnClickListener {

        private IAPProductWrapper mProduct;

        public void setProduct(IAPProductWrapper product) {
            mProduct = product;
        }

        @Override
        public void onClick(View view) {
            // Copied to a local so the null check and the call use the same reference.
            OnProductPurchaseClickListener listener = mProductPurchaseClickListener;
            if (listener != null) {
                listener.onProductPurchaseClick(mProduct.getIAPProduct());
            }
        }
    };

    /**
     * Redraws its own row's views directly instead of asking the list to rebind, so only that row
     * changes.
     */
    private static class ProductDetailsSwitcherClickListener implements View.OnClickListener {

        private IAPProductWrapper mProduct;
        private TextView mDetailsSwitcher;
        private LinearListView mDetailsView;

        public void setProduct(IAPProductWrapper product) {
            mProduct = product;
        }

        public void setViews(TextView detailsSwitcher, LinearListView detailsView) {
            mDetailsSwitcher = detailsSwitcher;
            mDetailsView = detailsView;
        }

        @Override
        public void onClick(View view) {
            // Flips the flag first so updateDetailsView draws the new state; a collapsed row
            // becomes expanded, its label switches to 'less' and its details appear.
            mProduct.toggleDetailsView();
            updateDetailsView(view.getContext(), mProduct, mDetailsSwitcher, mDetailsView);
        }
    };

    /**
     * Shows each detail string of one product as one entry, in list order.
     */
    private static class DetailsListAdapter extends BaseAdapter {

        private final Context mContext;
        private final List<String> mDetails;

        public DetailsListAdapter(Context context, List<String> details) {
            mContext = context;
            mDetails = details;
        }

        @Override
        public int getCount() {
            return mDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return mDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.iap_product_details_entry, null);
                // Inflated without a parent, so the layout params are set here: full width, and
                // height that wraps the content.
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            TextView value = (TextView) view.findViewById(R.id.iap_details_entry_text);
            value.setText((String) getItem(position));

            return view;
        }
    }

    /**
     * Parcelable so each product's flag can be put into a Bundle; it carries only the details
     * flag.
     */
    private static class ProductUIState implements Parcelable {

        static ProductUIState fromProduct(IAPProductWrapper product) {
            ProductUIState state = new ProductUIState();
            state.detailsViewEnabled = product.isDetailsViewEnabled();
            return state;
        }

        private boolean detailsViewEnabled;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // One byte: 0x01 for expanded, 0x00 for collapsed; createFromParcel reads any value
            // above zero as true.
            parcel.writeByte((byte) (detailsViewEnabled ? 0x01 : 0x00));
        }

        /**
         * The static CREATOR is what lets Bundle.getParcelable rebuild this type from a parcel.
         */
        public static final Parcelable.Creator<ProductUIState> CREATOR = new Parcelable.Creator<ProductUIState>() {
            @Override
            public ProductUIState createFromParcel(Parcel parcel) {
                ProductUIState state = new ProductUIState();
                state.detailsViewEnabled = parcel.readByte() > 0x00;
                return state;
            }

            @Override
            public ProductUIState[] newArray(int size) {
                return new ProductUIState[size];
            }
        };

        @Override
        public String toString() {
            // For example, an expanded product prints as [details:true].
            return String.format("[details:%b]", detailsViewEnabled);
        }
    }




}
