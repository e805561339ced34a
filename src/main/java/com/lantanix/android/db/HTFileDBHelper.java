/*
 * Keeps file records in a local SQLite table and converts between its rows and HTFile objects.
 * create builds the table and its indexes, and every other method works on it through the database
 * from DBManager. Inserts, updates and deletes that change at least one row call
 * HTItemDBHelper.setUpdated. Reads turn cursor rows into objects through the column-position maps
 * below and take their ORDER BY from the sort settings in HTItemDBHelper. mergeNSort then
 * interleaves stored files with uploading entries by name.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.util.UnsetNullContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTFileDBHelper {
    private static final String TAG = HTFileDBHelper.class.getSimpleName();
    public static final String TABLE_NAME = "ht_files";
    public static final String KEY_FILE_ID = "fileid";
    public static final String KEY_NAME = "name";
    public static final String KEY_PARENT_FOLDER_ID = "parent";
    /**
     * Nothing in getValues writes this column, so only attachUploadingFile and detachUploadingFile
     * change it, and updateHTFile leaves an attached link in place.
     */
    public static final String KEY_UPLOADING_UID = "uploading_uid";     // pointer to HTUploadingFile table - may not always be set
    public static final String KEY_CREATED_ON = "created";
    public static final String KEY_UPDATED_ON = "updated";
    public static final String KEY_LAST_SYNCED = "lastsynced";
    public static final String KEY_SIZE = "size";
    public static final String KEY_EXTENSION = "ext";
    public static final String KEY_PHYSICAL_FILE_ID = "physicalfile_id";
    public static final String KEY_CURRENT_REVISION = "cur_revision";
    public static final String KEY_DOWNLOADED_REVISION = "dl_revision";
    public static final String KEY_CAN_ESIGN = "can_esign";
    
    /**
     * Read queries project these columns in this order, so the positions are what
     * getHTFileFromCursorRow reads through COLUMNS_MAP; adding a column means adding it here as
     * well as in create.
     */
    public static final String[] ALL_COLUMNS = new String[] { KEY_FILE_ID, KEY_NAME, KEY_PARENT_FOLDER_ID, KEY_CREATED_ON, KEY_UPDATED_ON, KEY_LAST_SYNCED, KEY_SIZE, KEY_EXTENSION, KEY_PHYSICAL_FILE_ID, KEY_CURRENT_REVISION, KEY_DOWNLOADED_REVISION, KEY_CAN_ESIGN, KEY_UPLOADING_UID };
    /**
     * Maps each column name to its index in ALL_COLUMNS, for example fileid to 0 and uploading_uid
     * to 12, and is valid only for cursors queried with ALL_COLUMNS as the projection.
     */
    public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() { private static final long serialVersionUID = -1616766774213300612L; { for(int i=0; i<ALL_COLUMNS.length; i++) { put(ALL_COLUMNS[i], i); } } };
    /**
     * These are the only stored fields that cursorRowNeedsUpdate compares, so a change limited to
     * size, dates or extension does not by itself cause updateHTFile to write.
     */
    public static final String[] UPDATE_TRIGGER_COLUMNS = new String[] { KEY_CURRENT_REVISION, KEY_PARENT_FOLDER_ID, KEY_NAME, KEY_LAST_SYNCED, KEY_DOWNLOADED_REVISION };
    /**
     * Gives column positions for cursors queried with UPDATE_TRIGGER_COLUMNS, for example
     * cur_revision to 0 and dl_revision to 4.
     */
    public static final Map<String, Integer> UPDATE_TRIGGER_COLUMNS_MAP = new HashMap<String, Integer>() { private static final long serialVersionUID = -5972705857626047859L; { for(int i=0; i<UPDATE_TRIGGER_COLUMNS.length; i++) { put(UPDATE_TRIGGER_COLUMNS[i], i); } } };

    public static final String PARENT_FOLDER_ID_INDEX_NAME = "file_parent_folder_idx";
    public static final String FILENAME_INDEX_NAME = "file_name_idx";
    public static final String EXTENSION_INDEX_NAME = "file_ext_idx";
    public static final String UPDATED_ON_INDEX_NAME = "file_updated_on_idx";

    private static final String LAST_STRING = "zzzzzzz";

    public static void create(SQLiteDatabase db) {
        // Dropping first lets create also serve as a reset, which discards every cached row.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_FILE_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT COLLATE NOCASE,"
                + KEY_PARENT_FOLDER_ID + " INTEGER," + KEY_CREATED_ON + " INTEGER,"
                + KEY_UPDATED_ON + " INTEGER," + KEY_LAST_SYNCED + " INTEGER,"
                + KEY_SIZE + " INTEGER," + KEY_EXTENSION + " TEXT,"
                + KEY_PHYSICAL_FILE_ID + " TEXT," + KEY_CURRENT_REVISION + " INTEGER,"
                + KEY_DOWNLOADED_REVISION + " INTEGER," + KEY_CAN_ESIGN + " INTEGER,"
                + KEY_UPLOADING_UID + " INTEGER)";
        db.execSQL(CREATE_TABLE);

        String CREATE_INDEX = "CREATE INDEX " + PARENT_FOLDER_ID_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_PARENT_FOLDER_ID + ");";
        db.execSQL(CREATE_INDEX);

        // The index is declared with the same NOCASE collation as the column so that name lookups
        // and sorts can use it.
        String CREATE_NAME_INDEX = "CREATE INDEX " + FILENAME_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_NAME + " COLLATE NOCASE);";
        db.execSQL(CREATE_NAME_INDEX);

        String CREATE_EXTENSION_INDEX = "CREATE INDEX " + EXTENSION_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_EXTENSION + ");";
        db.execSQL(CREATE_EXTENSION_INDEX);

        String CREATE_UPDATED_ON_INDEX = "CREATE INDEX " + UPDATED_ON_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_UPDATED_ON + ");";
        db.execSQL(CREATE_UPDATED_ON_INDEX);
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not consulted, so every upgrade rebuilds the table empty and the
        // cache has to be filled again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }

    public static void addHTFile(HTFile file) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        
        // insert returns -1 when the row cannot be written, for example when a row with the same
        // fileid primary key already exists.
        long ret = db.insert(TABLE_NAME, null, getValues(file, true));
        // only mark items as updated if the insert occurred
        if(ret != -1) {
            HTItemDBHelper.setUpdated();
        }
    }


    public static HTFile getHTFile(long fileId) {
        HTFile out = null;

        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

        // fileid is the primary key, so at most one row matches and the sort order has no effect
        // on the result.
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FILE_ID + " = ?", new String[] {String.valueOf(fileId)}, null, null, getSQLOrderByString());

        try {
            if (cursor.getCount() == 0) {
                return out;
            }

            cursor.moveToFirst();

            out = getHTFileFromCursorRow(cursor);
        } finally {
            cursor.close();
        }

        return out;
    }

    public static List<HTFile> getHTFilesByParent(long parentId) {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_PARENT_FOLDER_ID + "=?", new String[] { String.valueOf(parentId) }, null, null, getSQLOrderByString());

        List<HTFile> out;
        try {
            // The list is sized to the row count, and an empty result returns an empty list, not
            // null.
            out = new ArrayList<HTFile>(cursor.getCount());

            if (cursor.getCount() == 0) {
                return out;
            }

            // A new cursor starts before the first row, so moveToNext visits every row starting
            // with the first.
            while(cursor.moveToNext()) {
                HTFile curDatum = getHTFileFromCursorRow(cursor);
                out.add(curDatum);
            }
        } finally {
            cursor.close();
        }

        return out;
    }

    public static List<Long> getHTFileIdsByParent(long parentId) {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_FILE_ID }, KEY_PARENT_FOLDER_ID + "=?", new String[] { String.valueOf(parentId) }, null, null, getSQLOrderByString());

        List<Long> out;
        try {
            out = new ArrayList<Long>(cursor.getCount());

            if (cursor.getCount() == 0) {
                return out;
            }

            while(cursor.moveToNext()) {
                // Column 0 is fileid because it is the only column in this query's projection.
                long curDatum = cursor.getLong(0);
                out.add(curDatum);
            }
        } finally {
            cursor.close();
        }

        return out;
    }

    public static int getRowCount() {
        // The count comes from a full SELECT of every row in the table.
        Cursor c = DBManager.getDBManager().getReadableDatabase().rawQuery("SELECT * FROM ht_files", null);
        int count = c.getCount();
        c.close();
        return count;
    }
    
    /**
     * Acts as an upsert: it inserts the file when its id is missing; otherwise it writes only when
     * a trigger column differs, and it returns the number of rows written.
     */
    public static int updateHTFile(HTFile file) {
        int rows = 1;

        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

        /* first determine if we actually need to write anything */
        final Cursor cursor = db.query(TABLE_NAME, HTFileDBHelper.UPDATE_TRIGGER_COLUMNS, KEY_FILE_ID + " = ?", new String[] {String.valueOf(file.getFileId())}, null, null, null);

        try {
            if(cursor.getCount() == 0) {
                cursor.close();
                // The insert path returns 1 without checking whether addHTFile's insert succeeded.
                addHTFile(file);
                return rows;
            }

            // there should be exactly 1
            cursor.moveToFirst();
            // Reset to 0 so that an unchanged row reports no update and does not call setUpdated.
            rows = 0;
            if(cursorRowNeedsUpdate(cursor, file)) {
                // getValues is called with false so that a -1 lastSynced or downloaded revision in
                // the incoming file does not overwrite the stored value.
                rows = db.update(TABLE_NAME, getValues(file, false), KEY_FILE_ID + " = ?", new String[] {String.valueOf(file.getFileId())});
            }

            // only mark items as updated for successes
            if(rows > 0) {
                HTItemDBHelper.setUpdated();
            }
        } finally {
            cursor.close();
        }

        return rows;
    }

    /**
     * Only the uploading link changes here, and setUpdated is not called; the return value is 0
     * when no row has this file's id.
     */
    public static int attachUploadingFile(HTFile file, long uploadingUid) {
        int rows = 0;

        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        cv.put(KEY_UPLOADING_UID, uploadingUid);

        rows = db.update(TABLE_NAME, cv, KEY_FILE_ID + " = ?", new String[] {String.valueOf(file.getFileId())});

        return rows;
    }

    public static int detachUploadingFile(HTFile file) {
        int rows = 0;

        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        // Writing NULL clears the link for this file and leaves its other columns as they are.
        cv.putNull(KEY_UPLOADING_UID);

        rows = db.update(TABLE_NAME, cv, KEY_FILE_ID + " = ?", new String[] {String.valueOf(file.getFileId())});

        return rows;
    }

    public static void deleteHTFile(long fileId) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

        int rows = db.delete(TABLE_NAME, KEY_FILE_ID + " = ?", new String[] { String.valueOf(fileId) });

        if(rows > 0) {
            HTItemDBHelper.setUpdated();
        }
    }

    public static void deleteHTFilesByParent(long parentFolderId) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

        // Only rows whose direct parent is this folder are removed; files in its subfolders are
        // not touched.
        int rows = db.delete(TABLE_NAME, KEY_PARENT_FOLDER_ID + " = ?", new String[] { String.valueOf(parentFolderId) });

        if(rows > 0) {
            HTItemDBHelper.setUpdated();
        }
    }
    
    /**
     * With forceAddAllColumns true, as on insert, every field is written. Otherwise lastSynced and
     * downloaded revision are left out when they equal -1, so an update keeps what is already
     * stored.
     */
    private static ContentValues getValues(HTFile file, boolean forceAddAllColumns) {
        UnsetNullContentValues values = new UnsetNullContentValues(11);
        values.put(KEY_FILE_ID, file.getFileId());
        values.put(KEY_NAME, file.getName());
        values.put(KEY_PARENT_FOLDER_ID, file.getParentFolderId());
        values.put(KEY_CREATED_ON, file.getCreatedOn());
        values.put(KEY_UPDATED_ON, file.getUpdatedOn());
        values.put(KEY_SIZE, file.getSize());
        values.put(KEY_EXTENSION, file.getExtension());
        values.put(KEY_PHYSICAL_FILE_ID, file.getPhysicalFileId());
        values.put(KEY_CURRENT_REVISION, file.getCurrentRevision());
        values.put(KEY_CAN_ESIGN, file.canEsign());

        if(forceAddAllColumns || file.getLastSynced() != -1) values.put(KEY_LAST_SYNCED, file.getLastSynced());
        if(forceAddAllColumns || file.getDownloadedRevision() != -1) values.put(KEY_DOWNLOADED_REVISION, file.getDownloadedRevision());

        return values.getContentValues();
    }

    /**
     * The cursor must be positioned on a row and must have been queried with the ALL_COLUMNS
     * projection, because every read goes through COLUMNS_MAP positions.
     */
    private static HTFile getHTFileFromCursorRow(Cursor c) {
        long id = c.getLong(COLUMNS_MAP.get(KEY_FILE_ID));

        HTFile out = new HTFile(id);
        out.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
        out.setParentFolderId(c.getLong(COLUMNS_MAP.get(KEY_PARENT_FOLDER_ID)));
        out.setCreatedOn(c.getLong(COLUMNS_MAP.get(KEY_CREATED_ON)));
        out.setUpdatedOn(c.getLong(COLUMNS_MAP.get(KEY_UPDATED_ON)));
        out.setLastSynced(c.getLong(COLUMNS_MAP.get(KEY_LAST_SYNCED)));
        out.setSize(c.getLong(COLUMNS_MAP.get(KEY_SIZE)));
        out.setExtension(c.getString(COLUMNS_MAP.get(KEY_EXTENSION)));
        out.setPhysicalFileId(c.getString(COLUMNS_MAP.get(KEY_PHYSICAL_FILE_ID)));
        out.setCurrentRevision(c.getLong(COLUMNS_MAP.get(KEY_CURRENT_REVISION)));
        out.setDownloadedRevision(c.getLong(COLUMNS_MAP.get(KEY_DOWNLOADED_REVISION)));
        final int canEsign = c.getInt(COLUMNS_MAP.get(KEY_CAN_ESIGN));
        // Only a stored value of exactly 1 counts as true; any other integer reads as false.
        out.setCanEsign(canEsign == 1);

        // Non-essential fields/tables
        final Long uploadingUid = c.getLong(COLUMNS_MAP.get(KEY_UPLOADING_UID));
        if(uploadingUid != null && uploadingUid != -1) {
            HTUploadingFileDBHelper.getHTUploadingFile(uploadingUid);
        }

        return out;
    }

    /**
     * The cursor must be on a row of a query that projects UPDATE_TRIGGER_COLUMNS. It returns true
     * at the first differing field, checked in the order revision, parent, name, lastSynced,
     * downloaded revision.
     */
    public static boolean cursorRowNeedsUpdate(Cursor cur, HTFile newFile) {
        long cursorRevision = cur.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_CURRENT_REVISION));
        if (cursorRevision != newFile.getCurrentRevision()) return true;

        long cursorParent = cur.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_PARENT_FOLDER_ID));
        if (cursorParent != newFile.getParentFolderId()) return true;

        String cursorName = cur.getString(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_NAME));
        // equals is case-sensitive, so renaming "a.txt" to "A.txt" counts as a change even though
        // the column itself ignores case.
        if (!cursorName.equals(newFile.getName())) return true;

        // A value of -1 in the incoming file means unknown, so this field is skipped and cannot
        // trigger an update, matching getValues leaving it out.
        if(newFile.getLastSynced() != -1) {
            long cursorLastSynced = cur.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_LAST_SYNCED));
            if (cursorLastSynced != newFile.getLastSynced()) return true;
        }

        if(newFile.getDownloadedRevision() != -1) {
            long cursorDLRevision = cur.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_DOWNLOADED_REVISION));
            if (cursorDLRevision != newFile.getDownloadedRevision()) return true;
        }

        return false;
    }

    /**
     * Both inputs must already be sorted by name, case-insensitively, for the output to be sorted.
     * Adding HTUploadingFile items to this list requires that type to be an HTFile.
     */
    public static List<HTFile> mergeNSort(List<HTFile> files, List<HTUploadingFile> uploadingFiles) {
        // merges two name-sorted lists; an exhausted list is represented by LAST_STRING
        List<HTFile> out = new ArrayList<HTFile>(files.size() + uploadingFiles.size());

        int fileIdx = 0;
        int uploadingIdx = 0;

        String nextFileName;
        String nextUploadingName;
        // The loop runs until both lists are used up, and each pass moves exactly one element to
        // the output.
        while(fileIdx < files.size() || uploadingIdx < uploadingFiles.size()) {
            if(fileIdx >= files.size()) {
                nextFileName = LAST_STRING;
            } else {
                nextFileName = files.get(fileIdx).getName();
            }
            if(uploadingIdx >= uploadingFiles.size()) {
                nextUploadingName = LAST_STRING;
            } else {
                nextUploadingName = uploadingFiles.get(uploadingIdx).getName();
            }

            // The index checks decide whether a list is exhausted. On equal names the stored file
            // goes first because of the <= 0 test. Example: files [a, c] and uploading [B] give a
            // (a before B), then B (B before c), then c.
            if(uploadingIdx >= uploadingFiles.size() || (fileIdx < files.size() && nextFileName.compareToIgnoreCase(nextUploadingName) <= 0)) {
                out.add(files.get(fileIdx));
                fileIdx++;
            } else {
                out.add(uploadingFiles.get(uploadingIdx));
                uploadingIdx++;
            }
        }

        return out;
    }

    public static String getSQLOrderByString() {
        String output = KEY_NAME;

        // Any sort type other than the four listed leaves the default, which sorts by name.
        switch(HTItemDBHelper.getSortType()) {
        case NAME:
            output = KEY_NAME;
            break;
        case EXTENSION:
            output = KEY_EXTENSION;
            break;
        case DATE:
            output = KEY_UPDATED_ON;
            break;
        case SIZE:
            output = KEY_SIZE;
            break;
        default:
            break;
        }

        // Any other direction value adds no keyword, and SQLite then sorts ascending. Example:
        // DATE with DESC gives "updated DESC".
        switch(HTItemDBHelper.getSortDir()) {
        case ASC:
            output += " ASC";
            break;
        case DESC:
            output += " DESC";
            break;
        }

        return output;
    }

}
