// Stand-in for com.android.vending.billing.util.Purchase (Google Play billing helper, not
// reachable): one owned item. The stand-in IabHelper never creates one.
package com.android.vending.billing.util;

public class Purchase {
    private String mItemType;
    private String mOrderId;
    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
