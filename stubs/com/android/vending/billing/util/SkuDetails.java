// Stand-in for com.android.vending.billing.util.SkuDetails (Google Play billing helper, not
// reachable): store details of one product. The stand-in IabHelper gives only its type and its SKU
// as title, so no price is ever made up.
package com.android.vending.billing.util;

public class SkuDetails {
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    SkuDetails(String type, String title) {
        mType = type;
        mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
