/*
 * Records in-app purchases that still await confirmation, one row per purchase under a generated
 * id, so they persist until confirmed. addUnconfirmedPurchase inserts a row and returns a
 * PurchaseDBData carrying the new id, getUnconfirmedPurchases lists one user's pending rows, and
 * markPurchaseAsConfirmed deletes the row with that id, so confirming a purchase means removing
 * it. All access goes through the shared DBManager database.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores in-app purchases that are not confirmed yet.
 * 
 */
public class IAPConfirmationDBHelper {

    private static final String TAG = IAPConfirmationDBHelper.class.getSimpleName();

    public static final String TABLE_NAME = "iap_purchases_to_confirm";

    public static final String KEY_ID = "_id";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_PRODUCT_ID = "prodid";
    public static final String KEY_TRANSACTION_ID = "transid";
    public static final String KEY_PURCHASE_TOKEN = "purtok";

    /**
     * The user id is left out of the projection because getUnconfirmedPurchases filters on it and
     * fills it in from its own argument.
     */
    public static final String[] ALL_COLUMNS = { KEY_ID, KEY_PRODUCT_ID, KEY_TRANSACTION_ID, KEY_PURCHASE_TOKEN };

    /**
     * IF NOT EXISTS keeps existing rows, so upgrade can reuse this without losing pending
     * purchases.
     */
    public static void create(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_USER_ID + " TEXT,"
                + KEY_PRODUCT_ID + " TEXT,"
                + KEY_TRANSACTION_ID + " TEXT,"
                + KEY_PURCHASE_TOKEN + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE);
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        create(db);
    }

    /**
     * Returns null when the insert fails; otherwise the returned object holds the generated row
     * id, which markPurchaseAsConfirmed later needs.
     */
    public static PurchaseDBData addUnconfirmedPurchase(String userId, String productId, String transactionId, String purchaseToken) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        PurchaseDBData out = null;
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, userId);
        values.put(KEY_PRODUCT_ID, productId);
        values.put(KEY_TRANSACTION_ID, transactionId);
        values.put(KEY_PURCHASE_TOKEN, purchaseToken);

        long id = db.insert(TABLE_NAME, null, values);
        if (id != -1) {
            out = new PurchaseDBData(id, userId, productId, transactionId, purchaseToken);
            Log.d(TAG, "addUnconfirmedPurchase: " + out);
        }
        return out;
    }

    /**
     * Deletes by the object's id, so the object must carry the id of a stored row, as those from
     * addUnconfirmedPurchase and getUnconfirmedPurchases do; returns false when nothing was
     * removed, for example when the purchase was already confirmed.
     */
    public static boolean markPurchaseAsConfirmed(PurchaseDBData purchaseData) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

        String whereClause = KEY_ID + " =? ";
        String[] whereArgs = {String.valueOf(purchaseData.id)};
        long rowCount = db.delete(TABLE_NAME, whereClause, whereArgs);
        Log.d(TAG, String.format("markPurchaseAsConfirmed: %s removedRows:%d", purchaseData, rowCount));
        return rowCount > 0;
    }

    public static List<PurchaseDBData> getUnconfirmedPurchases(String userId) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        ArrayList<PurchaseDBData> purchases = new ArrayList<PurchaseDBData>();
        Cursor cursor = null;
        try {
            // Returns an empty list when the user has no pending purchases; columns are found by
            // name, so their order in ALL_COLUMNS does not matter here.
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_USER_ID + "=?", new String[] { userId }, null, null, null, null);
            while (cursor.moveToNext()) {
                PurchaseDBData data = new PurchaseDBData(cursor.getLong(cursor.getColumnIndex(KEY_ID)),
                        userId,
                        cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_TRANSACTION_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_PURCHASE_TOKEN)));
                purchases.add(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return purchases;
    }

    /**
     * Immutable copy of one stored row; id has no getter and is read directly by
     * markPurchaseAsConfirmed.
     */
    public static class PurchaseDBData {
        private final long id;
        private final String userId;
        private final String productId;
        private final String transactionId;
        private final String purchaseToken;

        public PurchaseDBData(long id, String userId, String productId, String transactionId, String purchaseToken) {
            this.id = id;
            this.userId = userId;
            this.productId = productId;
            this.transactionId = transactionId;
            this.purchaseToken = purchaseToken;
        }

        public String getUserId() {
            return userId;
        }

        public String getProductId() {
            return productId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        @Override
        public String toString() {
            // the purchase token is masked, this text ends up in logs
            return String.format("[id:%d userId:%s productId:%s transactionId:%s purchaseToken:%s]",
                    id, userId, productId, transactionId, purchaseToken != null ? "***" : null);
        }
    }
}
