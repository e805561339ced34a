/*
 * Describes a purchasable product by combining catalog data from a MobCom.InAppProduct with the
 * store's SkuDetails (price, title, description, type). It is Parcelable so it can be passed
 * between Android components. Its ProductType maps the store's type strings to an enum that also
 * decides whether the product can be consumed.
 */
package com.lantanix.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.vending.billing.util.SkuDetails;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IAPProduct implements Parcelable {

    public enum ProductType {
        /**
         * "inapp" products are consumable and "subs" subscriptions are not; isConsumable() on the
         * product reads this flag.
         */
        InApp("inapp", true), Subscription("subs", false);

        private final String mValue;
        boolean mIsConsumable;

        ProductType(String v, boolean isConsumable) {
            mValue = v;
            mIsConsumable = isConsumable;
        }

        /**
         * Compares against each constant's store string. An unknown string, e.g. "foo", logs a
         * warning and yields InApp rather than failing; a null argument throws
         * NullPointerException.
         */
        public static ProductType fromConstantValue(String constantValue) {
            for (ProductType type: values()) {
                if (constantValue.equals(type.getValue())) {
                    return type;
                }
            }

            // unknown values fall back to an in-app product
            Log.w(TAG, ProductType.class.getSimpleName() + " invalid value: " + constantValue);
            return InApp;
        }

        String getValue() {
            return mValue;
        }

        boolean isConsumable() {
            return mIsConsumable;
        }
    }

    private static final String TAG = IAPProduct.class.getSimpleName();
    public static final Creator<IAPProduct> CREATOR = new Creator<IAPProduct>() {
        @Override
        public IAPProduct createFromParcel(Parcel source) {
            return new IAPProduct(source);
        }

        @Override
        public IAPProduct[] newArray(int size) {
            return new IAPProduct[size];
        }
    };

    private final ProductType mType;
    private final List<String> mDetails;
    private final String mProductId;
    private final String mRecurrence;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    /**
     * The recurrence and details come from the catalog entry; price, title, description and type
     * come from skuDetails. The details list reference is stored as given.
     */
    public IAPProduct(MobCom.InAppProduct product, SkuDetails skuDetails) {
        mProductId = product.productID;
        mRecurrence = product.recurrence;
        mDetails = product.details;
        mPrice = skuDetails.getPrice();
        mTitle = skuDetails.getTitle();
        mDescription = skuDetails.getDescription();
        // Store types other than "inapp" and "subs" become InApp through the fallback in
        // fromConstantValue.
        mType = ProductType.fromConstantValue(skuDetails.getType());
    }

    /**
     * Package-private constructor for a stand-alone InApp product, with "n/a" placeholders, the id
     * reused as title and an empty immutable details list.
     */
    IAPProduct(String productId) {
        mProductId = productId;
        mRecurrence = "n/a";
        mDetails = Collections.emptyList();
        mPrice = "n/a";
        mTitle = productId;
        mDescription = "test product";
        mType = ProductType.InApp;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order without
     * the other mixes up fields when the product is restored.
     */
    private IAPProduct(Parcel parcel) {
        mProductId = parcel.readString();
        mRecurrence = parcel.readString();
        // A fresh mutable list is needed because readStringList fills an existing list.
        mDetails = new ArrayList<>();
        parcel.readStringList(mDetails);
        mPrice = parcel.readString();
        mTitle = parcel.readString();
        mDescription = parcel.readString();
        // The enum travels as a Serializable, so the cast restores the same constant.
        mType = (ProductType)parcel.readSerializable();
    }

    public String getId() {
        return mProductId;
    }

    public String getRecurrence() {
        return mRecurrence;
    }

    public List<String> getDetails() {
        return mDetails;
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

    public ProductType getType() {
        return mType;
    }

    public boolean isConsumable() {
        return mType.isConsumable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProductId);
        dest.writeString(mRecurrence);
        dest.writeStringList(mDetails);
        dest.writeString(mPrice);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeSerializable(mType);
    }

    @Override
    public String toString() {
        return String.format("%s[id:%s type:%s]", IAPProduct.class.getSimpleName(), mProductId, mType);
    }
}
