// Stands in for libMobCom's in-app purchase calls (com.lantanix.android.mobcom.MobCom.IAPManager's
// native methods): the products come from the server, and a purchase is reported to it.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MobCom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_GET;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_POST;

@Implements(value = MobCom.IAPManager.class, isInAndroidSdk = false)
public class ShadowIAPManager {

    @Implementation
    protected void getInAppProducts(MobCom.MCProductsCB callback) {
        ShadowMobCom lib = ShadowMobCom.current;
        lib.run(() -> {
            ShadowMobCom.Reply r = lib.call(HTTP_GET, "/products", null);
            List<MobCom.InAppProduct> products = null;
            if (r.ok()) {
                products = new ArrayList<>();
                JSONArray list = r.json.optJSONArray("products");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject j = list.optJSONObject(i);
                    MobCom.InAppProduct product = new MobCom.InAppProduct();
                    product.productID = j.optString("productID");
                    product.recurrence = j.optString("recurrence");
                    product.details = new ArrayList<>();
                    JSONArray details = j.optJSONArray("details");
                    for (int k = 0; details != null && k < details.length(); k++) product.details.add(details.optString(k));
                    products.add(product);
                }
            }
            callback.onMCProductsComplete(products, r.code, r.message, "");
        });
    }

    @Implementation
    protected void productPurchased(MobCom.IAPManager.PURCHASE_TYPE purchaseType, String product, String signature,
                                    MobCom.MCSimpleCompleteCB callback) {
        ShadowMobCom lib = ShadowMobCom.current;
        lib.run(() -> {
            ShadowMobCom.Reply r = lib.call(HTTP_POST, "/purchases",
                    ShadowMobCom.json("type", purchaseType.name(), "product", product, "signature", signature));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }
}
