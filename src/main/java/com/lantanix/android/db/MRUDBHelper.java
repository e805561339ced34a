/*
 * Keeps a table of recently used email recipients, one row per contact id, each with the time it
 * was last used. addContact inserts a new address or refreshes a known one inside a transaction,
 * the delete and getContact methods work by address or id, and getDataCursor and
 * getCursorWithFirstDummy return all rows newest first. The transactional methods catch and log
 * exceptions instead of throwing them, so callers see a failure only as a null, zero or missing
 * result. Rows are turned back into RecipientEntry objects by the chips library from a cursor over
 * ALL_COLUMNS.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.android.ex.chips.RecipientEntry;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.UnsetNullContentValues;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains information about database setup (table's name, columns,
 * creation and indexes) as well as simple insert/update and select operations
 * for most recently used contacts.
 *
 */
public class MRUDBHelper {

	private static final String TAG = MRUDBHelper.class.getSimpleName();

	public static final String TABLE_NAME = "mru_email";

	/**
	 * Named _id, the row id column name that Android cursor adapters expect.
	 */
	public static final String KEY_CONTACT_ID = "_id";
	public static final String KEY_DISPLAY_NAME = "display_name";
	 // Email address "data1".
	public static final String KEY_EMAIL_ADDRESS = ContactsContract.CommonDataKinds.Email.DATA;
    public static final String KEY_PHOTO_THUMBNAIL = ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI;
	public static final String KEY_LAST_USED = "last_used";

	/**
	 * COLUMNS_MAP and the placeholder row in getCursorWithFirstDummy both follow this order and
	 * this count of five columns.
	 */
	public static final String[] ALL_COLUMNS = { KEY_CONTACT_ID, KEY_DISPLAY_NAME, KEY_EMAIL_ADDRESS, KEY_PHOTO_THUMBNAIL, KEY_LAST_USED };
	public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -1616766774213300612L;
		{
			for (int colIndex = 0; colIndex < ALL_COLUMNS.length; colIndex++) {
				put(ALL_COLUMNS[colIndex], colIndex);
			}
		}
	};

	/**
	 * Drops any existing table, so calling create again loses the whole recent-contact history.
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_CONTACT_ID
				+ " INTEGER PRIMARY KEY," + KEY_DISPLAY_NAME + " TEXT,"
				+ KEY_EMAIL_ADDRESS + " TEXT," + KEY_PHOTO_THUMBNAIL + " TEXT," +
                 KEY_LAST_USED + " INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		MRUDBHelper.create(db);
	}

	/**
	 * The existence check and the write commit together; if anything throws,
	 * setTransactionSuccessful is skipped, so endTransaction rolls back and the error is only
	 * logged.
	 */
	public static void addContact(RecipientEntry contact) {
	    SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
	    try {
	        db.beginTransaction();

	        //* Add if it's not already in DB:
            if (isNotInDB(db, contact)) {
                insert(db, contact);
            } else {
                //* Otherwise update the record, refreshing its last use time
                update(db, contact);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        } finally {
            db.endTransaction();
        }
    }

    // Returns true when no row with the contact's email address exists yet.
    private static boolean isNotInDB(SQLiteDatabase db, RecipientEntry contact) {
        // Matches by email address, so a known contact reached at a new address counts as not yet
        // in the table.
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_EMAIL_ADDRESS + " = ?", new String[] { String.valueOf(contact.getDestination()) }, null, null, null);
        try {
			if (cursor.getCount() == 0) {
				return true;
			}
			cursor.moveToFirst();
		} finally {
			cursor.close();
		}
        return false;
	}

	private static void insert(SQLiteDatabase db, RecipientEntry contact) {
        // The result is ignored. If the contact id already exists under another address, that
        // row is replaced by this one.
        db.insertWithOnConflict(TABLE_NAME, null, getValues(contact), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Targets the row by contact id rather than address, with the numeric id concatenated into the
     * filter; getValues stamps a new last-use time, which moves the contact to the front of the
     * newest-first cursors.
     */
    private static void update(SQLiteDatabase db, RecipientEntry contact) {
        final String strFilter = KEY_CONTACT_ID + "=" + contact.getContactId();
        db.update(TABLE_NAME, getValues(contact), strFilter, null);
    }

    /**
     * Removes every row with this address; a null email becomes the string "null" through
     * String.valueOf and so matches nothing stored under a real address.
     */
    public static void deleteContact(String email) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME, KEY_EMAIL_ADDRESS + " = ?", new String[] { String.valueOf(email) });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return;
        } finally {
            db.endTransaction();
        }
    }
	
	/**
	 * Works like deleteContact(String), taking the address from the entry's destination.
	 */
	public static void deleteContact(RecipientEntry contact) {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete(TABLE_NAME, KEY_EMAIL_ADDRESS + " = ?", new String[] { String.valueOf(contact.getDestination()) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns null when no row matches or when the query throws, and the error is logged.
	 */
	public static RecipientEntry getContact(long id) {
		RecipientEntry out = null;
		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_CONTACT_ID + " = ?", new String[] { String.valueOf (id) }, null, null, null);
			try {
				if (cursor.getCount() == 0) {
					return out;
				}
				cursor.moveToFirst();
				out = getRecipientEntryFromCursorRow(cursor);
			} finally {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return out;
		} finally {
			db.endTransaction();
		}
        return out;
	}
	
    /**
     * Same lookup as getContact(long), keyed on the email address instead of the contact id.
     */
    public static RecipientEntry getContact(String email) {
        RecipientEntry out = null;
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        try {
            db.beginTransaction();
            Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_EMAIL_ADDRESS + " = ?", new String[] { String.valueOf (email) }, null, null, null);
            try {
                if (cursor.getCount() == 0) {
                    return out;
                }
                cursor.moveToFirst();
                out = getRecipientEntryFromCursorRow(cursor);
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return out;
        } finally {
            db.endTransaction();
        }
        return out;
    }

	/**
	 * Returns count of all rows in the table.
	 * 
	 * @return count of rows in the table
	 */
	public static int getRowCount() {
		// Counts by loading every row; returns 0 when the query fails.
		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
		int count = 0;
		try {
			db.beginTransaction();
			Cursor c = db.rawQuery("SELECT * FROM "	+ MRUDBHelper.TABLE_NAME, null);
			count = c.getCount();
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return count;
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Returns all rows in the table, most recently used first.
	 * @return Cursor for advanced operations.
	 */
    public static Cursor getDataCursor() {
            // The caller owns the returned cursor and must close it; it is already moved to its
            // first row, and it is null if the query threw.
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor c = null;
            try {
                    db.beginTransaction();
                    c = db.rawQuery("SELECT * FROM " + MRUDBHelper.TABLE_NAME
                                    + " ORDER BY " + KEY_LAST_USED + " DESC", null);
                    c.moveToFirst();
                    db.setTransactionSuccessful();
            } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return c;
            } finally {
                    db.endTransaction();
            }
            return c;
    }
    
    // The first row is an empty placeholder, followed by all rows, most recently used first.
    public static Cursor getCursorWithFirstDummy()
    {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            // The placeholder holds id 0 and empty strings in the other four columns, so stored
            // row k, counting from 0, sits at position k+1; with three contacts getCount returns
            // 4.
            MatrixCursor mtx = new MatrixCursor(ALL_COLUMNS);
            mtx.addRow(new String[] { "0", "", "", "", "" });
            Cursor c = null;
            try {
                    db.beginTransaction();
                    c = db.rawQuery("SELECT * FROM " + MRUDBHelper.TABLE_NAME
                                    + " ORDER BY " + KEY_LAST_USED + " DESC", null);
                    
                    db.setTransactionSuccessful();
            } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
            } finally {
                    db.endTransaction();
            }
            
            // Closing the merged cursor, which is the caller's job, also closes the database
            // cursor inside it.
            return new MergeCursor(new Cursor[] { mtx, c });
    }
    
    // ************************************ PRIVATE
    // ***************************************//

    private static ContentValues getValues(RecipientEntry contact) {
        UnsetNullContentValues values = new UnsetNullContentValues(4);
        values.put(KEY_CONTACT_ID, contact.getContactId());
        values.put(KEY_DISPLAY_NAME, contact.getDisplayName());
        values.put(KEY_EMAIL_ADDRESS, contact.getDestination());
        // Every insert or update refreshes this time, and it is the key the cursor methods sort on
        // in ORDER BY.
        values.put(KEY_LAST_USED, System.currentTimeMillis());
        // The thumbnail column is written only when the entry has a photo URI.
        if( contact.getPhotoThumbnailUri() != null ){
        	values.put(KEY_PHOTO_THUMBNAIL, contact.getPhotoThumbnailUri().toString());
        }

        return values.getContentValues();
    }

    /**
     * The cursor must already be positioned on a row, which both getContact methods ensure with
     * moveToFirst.
     */
    private static RecipientEntry getRecipientEntryFromCursorRow(Cursor c) {
            return RecipientEntry.constructEntryFromCursor(c);
    }

}
