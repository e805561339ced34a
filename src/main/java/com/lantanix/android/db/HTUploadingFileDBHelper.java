/*
 * Keeps a SQLite table of files waiting to upload. create and upgrade build the table with three
 * indexes, the add, update and delete methods write rows through the shared DBManager, and the
 * readers turn rows back into HTUploadingFile objects. Inserts and deletes that change rows call
 * HTItemDBHelper.setUpdated, but the state update does not. getValues and
 * getHTUploadingFileFromCursorRow must agree on how each column is encoded, above all the upload
 * state, which is stored as an enum ordinal with -1 for none.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.util.UnsetNullContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains information about database setup (tables' names, columns,
 * creation and indexes) as well as simple insert/update/delete operations for
 * uploading files.
 *
 */
public class HTUploadingFileDBHelper {

	private static final String TAG = HTFileDBHelper.class.getSimpleName();

	public static final String TABLE_NAME = "ht_uploading_files";

	public static final String KEY_UNIQUE_ID = "uniqueid";
	public static final String KEY_NAME = "name";
	public static final String KEY_PARENT_FOLDER_ID = "parent";
	public static final String KEY_CREATED_ON = "created";
	public static final String KEY_EXTENSION = "ext";
	public static final String KEY_UPLOAD_PATH = "ul_path";
	public static final String KEY_UPLOAD_STATE = "ul_state";

	public static final String FILENAME_INDEX_NAME = "ul_file_name_idx";
	public static final String EXTENSION_INDEX_NAME = "ul_file_ext_idx";
	public static final String PARENT_FOLDER_ID_INDEX_NAME = "ul_file_parent_folder_idx";

	/**
	 * This order sets the cursor column positions for every query that projects ALL_COLUMNS, and
	 * COLUMNS_MAP is built from it, so reordering or inserting columns shifts all index lookups
	 * together.
	 */
	public static final String[] ALL_COLUMNS = { KEY_UNIQUE_ID, KEY_NAME,
			KEY_PARENT_FOLDER_ID, KEY_CREATED_ON, KEY_EXTENSION,
			KEY_UPLOAD_PATH, KEY_UPLOAD_STATE };
	/**
	 * Maps each column name to its position in ALL_COLUMNS, for example KEY_EXTENSION to 4, which
	 * is its index in a cursor queried with ALL_COLUMNS.
	 */
	public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -1616766774213300612L;
		{
			for (int colIndex = 0; colIndex < ALL_COLUMNS.length; colIndex++) {
				put(ALL_COLUMNS[colIndex], colIndex);
			}
		}
	};

	/**
	 * Drops any existing table first, so calling this on a live database discards all pending
	 * uploads.
	 */
	public static void create(SQLiteDatabase db) {
		// drop table before creation
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// The name column uses NOCASE collation, which also makes the ASC ordering in
		// getHTUploadingFilesByParent case-insensitive.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_UNIQUE_ID
				+ " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT COLLATE NOCASE,"
				+ KEY_PARENT_FOLDER_ID + " INTEGER," + KEY_CREATED_ON
				+ " INTEGER," + KEY_EXTENSION + " TEXT," + KEY_UPLOAD_PATH
				+ " INTEGER," + KEY_UPLOAD_STATE + " INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
		String CREATE_INDEX = "CREATE INDEX " + PARENT_FOLDER_ID_INDEX_NAME
				+ " ON " + TABLE_NAME + "(" + KEY_PARENT_FOLDER_ID + ");";
		db.execSQL(CREATE_INDEX);
		// The index repeats COLLATE NOCASE to match the column's collation, so it can serve
		// case-insensitive lookups and sorts by name.
		String CREATE_NAME_INDEX = "CREATE INDEX " + FILENAME_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_NAME
				+ " COLLATE NOCASE);";
		db.execSQL(CREATE_NAME_INDEX);
		String CREATE_EXTENSION_INDEX = "CREATE INDEX " + EXTENSION_INDEX_NAME
				+ " ON " + TABLE_NAME + "(" + KEY_EXTENSION + ");";
		db.execSQL(CREATE_EXTENSION_INDEX);
	}

	/**
	 * There is no migration: any version change rebuilds the table empty, whatever oldVersion and
	 * newVersion are.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		create(db);
	}

	public static void addHTUploadingFile(HTUploadingFile file) {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
		// insert returns -1 on failure, such as a duplicate unique id, and then no change is
		// signalled.
		if (db.insert(TABLE_NAME, null, getValues(file)) != -1) {
			HTItemDBHelper.setUpdated();
		}
	}

	/**
	 * Returns null when no row has this id, otherwise builds the object from the first matching
	 * row; the cursor is closed on both paths.
	 */
	public static HTUploadingFile getHTUploadingFile(long uniqueId) {
		HTUploadingFile out = null;
		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_UNIQUE_ID
				+ " = ?", new String[] { String.valueOf(uniqueId) }, null, null,
				null);
		try {
			if (cursor.getCount() == 0) {
				return out;
			}
			cursor.moveToFirst();
			out = getHTUploadingFileFromCursorRow(cursor);
		} finally {
			cursor.close();
		}
		return out;
	}

	/**
	 * Returns an empty list, never null, when the folder has no uploads; rows come back sorted by
	 * name.
	 */
	public static List<HTUploadingFile> getHTUploadingFilesByParent(
			long parentId) {
		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_PARENT_FOLDER_ID
				+ "=?", new String[] { String.valueOf(parentId) }, null, null,
				KEY_NAME + " ASC");
		List<HTUploadingFile> out;
		try {
			out = new ArrayList<HTUploadingFile>(cursor.getCount());
			if (cursor.getCount() == 0) {
				return out;
			}
			// A fresh cursor sits before the first row, so moveToNext visits every row, starting
			// with the first.
			while (cursor.moveToNext()) {
				out.add(getHTUploadingFileFromCursorRow(cursor));
			}
		} finally {
			cursor.close();
		}
		return out;
	}

	/**
	 * Projects only the id column, so index 0 is always the id.
	 */
	public static List<Long> getUniqueIdsByParent(long parentId) {
		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_UNIQUE_ID },
				KEY_PARENT_FOLDER_ID + "=?",
				new String[] { String.valueOf(parentId) }, null, null, null);
		List<Long> out;
		try {
			out = new ArrayList<Long>(cursor.getCount());
			if (cursor.getCount() == 0) {
				return out;
			}

			while (cursor.moveToNext()) {
				long uniqueId = cursor.getLong(0);
				out.add(uniqueId);
			}
		} finally {
			cursor.close();
		}
		return out;
	}

	/**
	 * Returns count of all rows in the table.
	 * 
	 * @return count of rows in the table
	 */
	public static int getRowCount() {
		Cursor c = DBManager
				.getDBManager()
				.getReadableDatabase()
				.rawQuery(
						"SELECT * FROM " + HTUploadingFileDBHelper.TABLE_NAME,
						null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Changes only the state column and returns the number of rows updated, 0 for an unknown id;
	 * uploadState must not be null because its ordinal is read directly.
	 */
	public static int updateHTUploadingFileState(String uniqueId,
			CallbackManager.ServiceState uploadState) {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

		return db.update(TABLE_NAME, getUploadStateValues(uploadState),
				KEY_UNIQUE_ID + " = ?", new String[] { uniqueId });
	}

	public static void deleteHTUploadingFile(long uniqueId) {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
		int rows = db.delete(TABLE_NAME, KEY_UNIQUE_ID + " = ?", new String[] { String
				.valueOf(uniqueId) });
		if (rows > 0) {
			HTItemDBHelper.setUpdated();
		}
	}

	public static void deleteHTUploadingFilesByParent(long parentFolderId) {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
		int rows = db.delete(TABLE_NAME, KEY_PARENT_FOLDER_ID + " = ?",
				new String[] { String.valueOf(parentFolderId) });
		if (rows > 0) {
			HTItemDBHelper.setUpdated();
		}
	}

	/**
	 * Deletes all information from table.
	 * 
	 * @return positive number if successful
	 */
	public static int clear() {
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
		// Passing "1" as the where clause deletes every row and still reports how many were
		// removed, which the setUpdated check and the return value depend on.
		int rows = db.delete(TABLE_NAME, "1", null);
		if (rows != 0) {
			HTItemDBHelper.setUpdated();
		}
		return rows;
	}

	// ************************************ PRIVATE
	// ***************************************//

	private static ContentValues getValues(HTUploadingFile file) {
		UnsetNullContentValues values = new UnsetNullContentValues(7);

		values.put(KEY_UNIQUE_ID, file.getUniqueId());
		values.put(KEY_NAME, file.getName());
		values.put(KEY_PARENT_FOLDER_ID, file.getParentFolderId());

		values.put(KEY_CREATED_ON, file.getCreatedOn());
		values.put(KEY_EXTENSION, file.getExtension());
		values.put(KEY_UPLOAD_PATH, file.getUploadingFilePath());
		// Stores the enum ordinal, or -1 when the state is null; reordering the ServiceState
		// constants would change the meaning of rows already stored.
		values.put(KEY_UPLOAD_STATE, file.getUploadState() == null ? -1
				: file.getUploadState().ordinal());

		return values.getContentValues();
	}

	private static ContentValues getUploadStateValues(CallbackManager.ServiceState uploadState) {

		ContentValues cv = new ContentValues(1);
		cv.put(KEY_UPLOAD_STATE, uploadState.ordinal());
		return cv;
	}

	/**
	 * Reads columns by position through COLUMNS_MAP, so the cursor must have been queried with
	 * ALL_COLUMNS in their declared order and already be positioned on a row.
	 */
	private static HTUploadingFile getHTUploadingFileFromCursorRow(Cursor c) {
		long uid = c.getLong(COLUMNS_MAP.get(KEY_UNIQUE_ID));
		HTUploadingFile file = new HTUploadingFile(uid);
		file.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
		Long parentFolderId = c.getLong(COLUMNS_MAP.get(KEY_PARENT_FOLDER_ID));
		if (parentFolderId != null) {
			file.setParentFolderId(parentFolderId);
		}
		Long createdOn = c.getLong(COLUMNS_MAP.get(KEY_CREATED_ON));
		if (createdOn != null) {
			file.setCreatedOn(createdOn);
		}

		file.setExtension(c.getString(COLUMNS_MAP.get(KEY_EXTENSION)));

		String ulFilePath = c.getString(COLUMNS_MAP.get(KEY_UPLOAD_PATH));
		file.setUploadingFilePath(ulFilePath);
		// -1 is stored for a missing upload state
		int uploadState = c.getInt(COLUMNS_MAP.get(KEY_UPLOAD_STATE));
		// Reverses the encoding in getValues: a stored 2 gives values()[2], while -1 gives a null
		// state.
		file.setUploadState(uploadState >= 0 ? CallbackManager.ServiceState.values()[uploadState] : null);

		return file;
	}

}
