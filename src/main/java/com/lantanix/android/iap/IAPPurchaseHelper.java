/*
 * Records purchases in a local confirmation table for the current user and later flags them as
 * confirmed. A purchase is first stored as unconfirmed with its product id, transaction id and
 * token. Marking it confirmed scans that user's unconfirmed rows and flags each row whose fields
 * all match.
 */
package com.lantanix.android.iap;

import android.content.Context;

import com.lantanix.android.Common;
import com.lantanix.android.db.IAPConfirmationDBHelper;
import com.lantanix.android.util.Log;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class IAPPurchaseHelper {

    /**
     * Keys the row by the current user id together with the purchase's product id, transaction id
     * and token.
     */
    static void storePurchaseToBeConfirmedInDatabase(@NotNull Context context, @NotNull IAPPurchase purchase) {
        IAPConfirmationDBHelper.addUnconfirmedPurchase(Common.getUserId(context),
                purchase.getProductId(),
                purchase.getTransactionId(),
                purchase.getPurchaseToken());
    }

    static void markPurchaseInDatabaseAsConfirmed(Context context, IAPPurchase purchase) {
        Log.d("IAPPurchaseHelper", "Mark purchase in DB as confirmed: " + purchase);
        List<IAPConfirmationDBHelper.PurchaseDBData> unconfirmedPurchases =
                IAPConfirmationDBHelper.getUnconfirmedPurchases(Common.getUserId(context));
        // Every matching row is marked, so duplicate rows for the same purchase are all confirmed;
        // if nothing matches, nothing changes.
        for (IAPConfirmationDBHelper.PurchaseDBData purchaseDBData : unconfirmedPurchases) {
            Log.d("IAPPurchaseHelper", "Checking data stored in DB: " + purchaseDBData);
            // All four fields must be equal. For example, a row with the same token but another
            // transaction id stays unconfirmed. A null product id, transaction id or token in a
            // stored row throws here.
            if (purchaseDBData.getProductId().equals(purchase.getProductId())
                    && purchaseDBData.getTransactionId().equals(purchase.getTransactionId())
                    && purchaseDBData.getPurchaseToken().equals(purchase.getPurchaseToken())
                    && purchaseDBData.getUserId().equals(Common.getUserId(context))) {
                Log.d("IAPPurchaseHelper", "Found purchase data that should be confirmed in DB: " + purchaseDBData);
                IAPConfirmationDBHelper.markPurchaseAsConfirmed(purchaseDBData);
            }
        }
    }

}
