/*
 * Stores sent and received SRT batches in SQLite, in a main table of batch rows plus three child
 * tables that point back to a batch through its implicit SQLite rowid: files, recipients (sent
 * batches only) and a password-verification flag. Writes turn model objects into ContentValues
 * through the getValues helpers, and reads rebuild them from cursors whose column order is fixed
 * by ALL_COLUMNS and looked up through COLUMNS_MAP. A batch is found by its id together with its
 * type ordinal. Adding inserts the parent first, because the children need its new rowid, and
 * deleting removes the children before the parent. Successful writes notify TrackerEventDBHelper
 * with OUT for sent batches and IN for all others.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTBatch.BatchStatus;
import com.lantanix.android.model.SRTBatch.BatchType;
import com.lantanix.android.model.SRTBatch.File;
import com.lantanix.android.model.SRTBatch.StringStyle;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.model.SRTSentBatch.Recipient;
import com.lantanix.android.model.TrackerEvent.Direction;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and takes its database handle from the DBManager singleton, so callers
 * never pass one in; create and upgrade are the only methods that take the database as an
 * argument.
 */
public class SRTBatchDBHelper {

    private static final String TAG = SRTBatchDBHelper.class.getSimpleName();

    public static final String TABLE_NAME = "srt_batches";
    /**
     * Listing rowid in ALL_COLUMNS makes every full query return SQLite's hidden row number, which
     * becomes the batch_rowid of the child tables.
     */
    public static final String KEY_ROWID = "rowid";			//rowid is not part of the schema, but is automatically added
    public static final String KEY_ID = "id";
    /**
     * Stored as the BatchType ordinal, so reordering or inserting enum constants would change the
     * meaning of rows already on disk; the same holds for status and download string style.
     */
    public static final String KEY_BATCH_TYPE = "type";
    public static final String KEY_BATCH_STATUS = "status";
    /**
     * Written only when the model's time is positive (see getValues), so this column can be NULL.
     */
    public static final String KEY_CREATION_TIME = "created";
    public static final String KEY_EXPIRATION_TIME = "expires";
    public static final String KEY_OK_DISPLAY_DL_DATA = "ok_display_dl";
    public static final String KEY_REQUIRE_PASSWORD = "req_password";
    public static final String KEY_DOWNLOAD_LINK = "dl_link";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_MESSAGE = "msg";
    public static final String KEY_NAME = "name";
    public static final String KEY_SHOW_TRACK_DOWNLOADS_PROMO = "show_track_downloads_promo";
    public static final String KEY_DL_STRING_STYLE = "dl_str_style";
    public static final String KEY_DL_COUNT = "dl_count";
    public static final String KEY_CAN_FORWARD = "can_fw";
    public static final String KEY_CANT_FW_REASON = "cant_fw_reason";
    /**
     * Always written as 0 and never read back into the model.
     */
    public static final String KEY_ARCHIVED = "archived";
    /**
     * Filled only for received batches; sent batch rows keep NULL in both sender columns.
     */
    public static final String KEY_SENDER_EMAIL = "sender_email";
    public static final String KEY_SENDER_NAME = "sender_name";

    public static final String CREATION_TIME_INDEX_NAME = "creat_time_idx";

    /**
     * The position of each name here is the cursor column index for any query that uses this array
     * as its projection; COLUMNS_MAP depends on that.
     */
    public static final String ALL_COLUMNS[] = {KEY_ROWID, KEY_ID, KEY_BATCH_TYPE, KEY_BATCH_STATUS, KEY_CREATION_TIME,
        KEY_EXPIRATION_TIME, KEY_OK_DISPLAY_DL_DATA, KEY_REQUIRE_PASSWORD, KEY_DOWNLOAD_LINK, KEY_SUBJECT, KEY_MESSAGE,
        KEY_NAME, KEY_SHOW_TRACK_DOWNLOADS_PROMO, KEY_DL_STRING_STYLE, KEY_DL_COUNT, KEY_CAN_FORWARD,
        KEY_CANT_FW_REASON, KEY_ARCHIVED, KEY_SENDER_EMAIL, KEY_SENDER_NAME};

    /**
     * Maps each column name to its index in ALL_COLUMNS, e.g. rowid to 0, id to 1, type to 2. The
     * indexes are valid only for cursors queried with ALL_COLUMNS, not with a narrower projection
     * such as the rowid-only lookups below.
     */
    public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -1616766774213300612L;

        {
            for (int colIndex = 0; colIndex < ALL_COLUMNS.length; ++colIndex) {
                put(ALL_COLUMNS[colIndex], Integer.valueOf(colIndex));
            }
        }
    };


    /**
     * No primary key is declared, so the implicit rowid identifies each batch. The method drops
     * first so that it works both on a fresh database and when called from upgrade.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                KEY_ID + " TEXT," +
                KEY_BATCH_TYPE + " INTEGER," +
                KEY_BATCH_STATUS + " INTEGER," +
                KEY_CREATION_TIME + " INTEGER," +
                KEY_EXPIRATION_TIME + " INTEGER," +
                KEY_OK_DISPLAY_DL_DATA + " INTEGER," +
                KEY_REQUIRE_PASSWORD + " INTEGER," +
                KEY_DOWNLOAD_LINK + " TEXT," +
                KEY_SUBJECT + " TEXT," +
                KEY_MESSAGE + " TEXT," +
                KEY_NAME + " TEXT," +
                KEY_SHOW_TRACK_DOWNLOADS_PROMO + " INTEGER," +
                KEY_DL_STRING_STYLE + " INTEGER," +
                KEY_DL_COUNT + " INTEGER," +
                KEY_CAN_FORWARD + " INTEGER," +
                KEY_CANT_FW_REASON + " TEXT," +
                KEY_ARCHIVED + " INTEGER," +
                KEY_SENDER_EMAIL + " TEXT," +
                KEY_SENDER_NAME + " TEXT" +
                ")";
        db.execSQL(CREATE_TABLE);
        // add index on creation time
        String CREATE_INDEX =
            "CREATE INDEX " + CREATION_TIME_INDEX_NAME + " ON " + TABLE_NAME + "(" + KEY_CREATION_TIME + ");";
        db.execSQL(CREATE_INDEX);

        // Each child create also drops its table first, so this resets all stored files,
        // recipients and password flags.
        FilesTable.create(db);
        RecipientsTable.create(db);
        PasswordsTable.create(db);
    }

    /**
     * The version numbers are only passed on, and every child upgrade ignores them. Whatever the
     * versions, all four tables end up empty with the current schema, so an upgrade discards every
     * stored batch.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);

        //now check any subtable upgrade requirements:
        FilesTable.upgrade(db, oldVersion, newVersion);
        RecipientsTable.upgrade(db, oldVersion, newVersion);
        PasswordsTable.upgrade(db, oldVersion, newVersion);
    }

    public static void addSRTBatch(SRTBatch batch) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        // insert returns -1 on failure. The children are written only after a successful insert
        // because they need this rowid as their batch_rowid.
        long rowid = db.insert(TABLE_NAME, null, getValues(batch));
        if (rowid != -1) {
            FilesTable.addBatchFiles(batch, rowid);
            RecipientsTable.addBatchRecipients(batch, rowid);
            PasswordsTable.savePasswordData(batch, rowid);
            // Any type other than SENT counts as incoming.
            TrackerEventDBHelper.setUpdated(batch.getType() == BatchType.SENT ? Direction.OUT : Direction.IN);
        }
    }

    /**
     * Returns null when no row has this id and type; if several rows match, only the first one the
     * cursor returns is built.
     */
    public static SRTBatch getSRTBatch(String id, BatchType type) {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME,
                                 ALL_COLUMNS,
                                 KEY_ID + " = ? AND " + KEY_BATCH_TYPE + " = ?",
                                 new String[] {
                                     id,
                                     String.valueOf(type.ordinal()) },
                                 null,
                                 null,
                                 null);
        SRTBatch out = null;
        try {
            if (cursor.getCount() == 0)
                return out;
            // The count check above ensures moveToFirst lands on a real row before it is read.
            cursor.moveToFirst();
            out = getSRTBatchFromCursorRow(cursor);
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Looks a batch up by its SQLite rowid, e.g. the batch_rowid stored on a file row; returns
     * null when the row is gone.
     */
    public static SRTBatch getSRTBatchByRowId(long rowid) {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_ROWID + " =?", new String[]{String.valueOf(rowid)}, null, null, null);
        SRTBatch out = null;
        try {
            if (cursor.getCount() == 0) {
                return out;
            }
            cursor.moveToFirst();
            out = getSRTBatchFromCursorRow(cursor);
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * ordered by creation time, descending
     */
    public static List<SRTBatch> getAllSRTBatches(BatchType type) {
        // In SQLite, NULL sorts below every value, so under DESC the batches with no stored
        // creation time come last. Each row also runs the child queries in
        // getSRTBatchFromCursorRow, so the cost grows with the number of batches.
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_BATCH_TYPE + "=?", new String[] {String.valueOf(type.ordinal())}, null, null, KEY_CREATION_TIME + " DESC");
        List<SRTBatch> out;
        try {
            out = new ArrayList<SRTBatch>(cursor.getCount());
            if (cursor.getCount() == 0)
                return out;
            // A new cursor sits before the first row, so moveToNext visits every row exactly once.
            while (cursor.moveToNext()) {
                out.add(getSRTBatchFromCursorRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Counts by fetching every row of both batch types rather than with a COUNT query.
     */
    public static int getRowCount() {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Works as an upsert. It finds the existing rowid by id and type, and if there is none it
     * inserts through addSRTBatch and returns 1 whether or not that insert succeeded. Otherwise it
     * reconciles files and recipients, saves the password flag, then overwrites the main row. The
     * result adds up child changes and main-row changes: one file updated, one file deleted and
     * the main row updated gives 3.
     */
    public static int updateSRTBatch(SRTBatch batch) {
        int rows = 0;
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        long rowid = 0;
        Cursor cur = db.query(TABLE_NAME, new String[]{ KEY_ROWID }, KEY_ID + " =? AND " + KEY_BATCH_TYPE + "=?", new String[]{ batch.getId(), String.valueOf(batch.getType().ordinal())}, null, null, null);
        try {
            if (cur.getCount() == 0) {	//doesn't exist...
                cur.close();
                addSRTBatch(batch);
                return 1;
            }
            cur.moveToFirst();
            rowid = cur.getLong(cur.getColumnIndex(KEY_ROWID));
        } finally {
            cur.close();
        }
        // The child reconcilers match rows by their stored rowid, so file and recipient objects
        // must carry the dbRowid they were read with or they are inserted again as new rows.
        rows += FilesTable.updateBatchFiles(batch, rowid);
        rows += RecipientsTable.updateBatchRecipients(batch, rowid);
        // savePasswordData writes only when the flag is set, so an update never clears a stored
        // verification.
        PasswordsTable.savePasswordData(batch, rowid);
        // Because creation time is left out of the values when it is not positive, db.update keeps
        // the stored time instead of overwriting it with 0.
        ContentValues values = getValues(batch);
        rows += db.update(TABLE_NAME, values, KEY_ROWID + " =? ", new String[]{ String.valueOf(rowid) });
        // Listeners are notified only when something actually changed.
        if (rows > 0) {
            TrackerEventDBHelper.setUpdated(batch.getType() == BatchType.SENT ? Direction.OUT : Direction.IN);
        }
        Log.i(TAG, "updated " + rows + " batch rows.");
        return rows;
    }

    /**
     * Returns quietly, with no notification, when no batch has this id and type. Children are
     * removed by the parent rowid before the parent row itself, so no orphaned child rows remain
     * pointing at a deleted rowid.
     */
    public static void deleteSRTBatch(String batchId, BatchType type) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        long rowid = 0;
        Cursor cur = db.query(TABLE_NAME, new String[]{ KEY_ROWID }, KEY_ID + " =? AND " + KEY_BATCH_TYPE + "=?", new String[]{ batchId, String.valueOf(type.ordinal())}, null, null, null);
        try {
            if (cur.getCount() == 0) {
                return;
            }
            cur.moveToFirst();
            rowid = cur.getLong(cur.getColumnIndex(KEY_ROWID));
        } finally {
            cur.close();
        }
        FilesTable.deleteFiles(rowid);
        RecipientsTable.deleteRecipients(rowid);
        PasswordsTable.deletePasswordData(rowid);
        db.delete(TABLE_NAME, KEY_ROWID + " =? ", new String[]{ String.valueOf(rowid) });
        TrackerEventDBHelper.setUpdated(type == BatchType.SENT ? Direction.OUT : Direction.IN);
    }

    /**
     * Deletes by id and type only; the rest of the passed object is ignored.
     */
    public static void deleteSRTBatch(SRTBatch batch) {
        deleteSRTBatch(batch.getId(), batch.getType());
    }

    /**
     * Builds the row for both insert and update. Rowid is never included, so an update keeps the
     * row's identity. Boolean fields are read back with == 1, so only a stored 1 counts as true.
     */
    private static ContentValues getValues(SRTBatch batch) {
        ContentValues values = new ContentValues(19);
        values.put(KEY_ID, batch.getId());
        values.put(KEY_BATCH_TYPE, batch.getType().ordinal());
        values.put(KEY_BATCH_STATUS, batch.getStatus().ordinal());
        // A non-positive time is left out, which gives NULL on insert and leaves the column
        // unchanged on update; the reader checks isNull to match.
        if (batch.getCreationTime() > 0) {
            values.put(KEY_CREATION_TIME, batch.getCreationTime());
        }
        values.put(KEY_EXPIRATION_TIME, batch.getExpirationTime());
        values.put(KEY_OK_DISPLAY_DL_DATA, batch.isOkToDisplayDownloadData());
        values.put(KEY_REQUIRE_PASSWORD, batch.requiresPassword() ? 1 : 0);
        values.put(KEY_DOWNLOAD_LINK, batch.getDownloadLink());
        values.put(KEY_SUBJECT, batch.getSubject());
        values.put(KEY_MESSAGE, batch.getMessage());
        values.put(KEY_NAME, batch.getName());
        values.put(KEY_SHOW_TRACK_DOWNLOADS_PROMO, batch.shouldShowTrackDownloadsPromo());
        values.put(KEY_DL_STRING_STYLE, batch.getDownloadStringStyle().ordinal());
        values.put(KEY_DL_COUNT, batch.getDownloadCount());
        values.put(KEY_CAN_FORWARD, batch.canForward());
        values.put(KEY_CANT_FW_REASON, batch.getCannotForwardReason());
        values.put(KEY_ARCHIVED, 0);
        // Only received batches carry sender details; sent batch rows get no value for these
        // columns.
        if (batch instanceof SRTReceivedBatch) {
            SRTReceivedBatch r = (SRTReceivedBatch) batch;
            values.put(KEY_SENDER_EMAIL, r.getSenderEmail());
            values.put(KEY_SENDER_NAME, r.getSenderName());
        }
        return values;
    }

    /**
     * The cursor must come from an ALL_COLUMNS query and be positioned on a row, since every read
     * goes through COLUMNS_MAP indexes. The stored type picks the subclass, and a stored ordinal
     * outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    private static SRTBatch getSRTBatchFromCursorRow(Cursor c) {
        SRTBatch b;
        long rowid = c.getLong(SRTBatchDBHelper.COLUMNS_MAP.get(KEY_ROWID));
        BatchType type = BatchType.values()[c.getInt(SRTBatchDBHelper.COLUMNS_MAP.get(KEY_BATCH_TYPE))];
        if (type == BatchType.SENT) {
            SRTSentBatch sb = new SRTSentBatch();
            // Recipients are loaded with a separate query keyed by this batch's rowid.
            sb.setRecipients(RecipientsTable.getRecipients(rowid));
            b = sb;
        } else {
            // Every non-SENT type is rebuilt as a received batch.
            SRTReceivedBatch rb = new SRTReceivedBatch();
            rb.setSenderEmail(c.getString(SRTBatchDBHelper.COLUMNS_MAP.get(KEY_SENDER_EMAIL)));
            rb.setSenderName(c.getString(SRTBatchDBHelper.COLUMNS_MAP.get(KEY_SENDER_NAME)));
            // The password flag is loaded only for received batches, although savePasswordData
            // stores it for any type.
            PasswordsTable.loadPasswordData(rb, rowid);
            b = rb;
        }

        b.setId(c.getString(COLUMNS_MAP.get(KEY_ID)));
        b.setStatus(BatchStatus.values()[c.getInt(COLUMNS_MAP.get(KEY_BATCH_STATUS))]);
        // When the column is NULL the setter is skipped and the model keeps its default creation
        // time.
        if (!c.isNull(COLUMNS_MAP.get(KEY_CREATION_TIME))) {
            b.setCreationTime(c.getLong(COLUMNS_MAP.get(KEY_CREATION_TIME)));
        }
        b.setExpirationTime(c.getLong(COLUMNS_MAP.get(KEY_EXPIRATION_TIME)));
        b.setOkToDisplayDownloadData(c.getInt(COLUMNS_MAP.get(KEY_OK_DISPLAY_DL_DATA)) == 1);
        b.setRequiresPassword(c.getInt(COLUMNS_MAP.get(KEY_REQUIRE_PASSWORD)) == 1);
        b.setDownloadLink(c.getString(COLUMNS_MAP.get(KEY_DOWNLOAD_LINK)));

        // Files come from a separate query on the files table using the same rowid.
        b.setBatchFiles(FilesTable.getFiles(rowid));
        b.setSubject(c.getString(COLUMNS_MAP.get(KEY_SUBJECT)));
        b.setMessage(c.getString(COLUMNS_MAP.get(KEY_MESSAGE)));
        b.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
        b.setShowTrackDownloadsPromo(c.getInt(COLUMNS_MAP.get(KEY_SHOW_TRACK_DOWNLOADS_PROMO)) == 1);
        b.setDownloadStringStyle(StringStyle.values()[c.getInt(COLUMNS_MAP.get(KEY_DL_STRING_STYLE))]);
        b.setDownloadCount(c.getInt(COLUMNS_MAP.get(KEY_DL_COUNT)));
        b.setCanForward(c.getInt(COLUMNS_MAP.get(KEY_CAN_FORWARD)) == 1);
        b.setCannotForwardReason(c.getString(COLUMNS_MAP.get(KEY_CANT_FW_REASON)));
        return b;
    }

    /**
     * Holds the files of each batch. A row's implicit rowid is copied into the file's dbRowid on
     * read, and updateBatchFiles uses it to match the model's files against the stored rows.
     */
    public static class FilesTable {
        public static final String TABLE_NAME = "srt_files";

        public static final String KEY_ROWID = "rowid"; //implicit...
        public static final String KEY_BATCH_ROWID = "batch_rowid";
        public static final String KEY_FILE_ID = "file_id";
        public static final String KEY_NAME = "name";
        public static final String KEY_SIZE_STRING = "size_str";
        public static final String KEY_DL_COUNT = "dl_count";
        public static final String KEY_DOWNLOADS_ALLOWED = "dl_allowed";
        public static final String KEY_DOWNLOADED = "downloaded";
        public static final String KEY_CAN_VIEW = "can_view";

        /**
         * COLUMNS_MAP below gives rowid 0, batch_rowid 1, file_id 2, and so on in this order.
         */
        public static final String ALL_COLUMNS[] = { KEY_ROWID, KEY_BATCH_ROWID, KEY_FILE_ID, KEY_NAME, KEY_SIZE_STRING, KEY_DL_COUNT, KEY_DOWNLOADS_ALLOWED, KEY_DOWNLOADED, KEY_CAN_VIEW };
        public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
            private static final long serialVersionUID = 8288237226239238011L;

            {
                for (int colIndex = 0; colIndex < ALL_COLUMNS.length; ++colIndex) {
                    put(ALL_COLUMNS[colIndex], Integer.valueOf(colIndex));
                }
            }
        };

        /**
         * No index is created on batch_rowid, so looking up a batch's files scans the table.
         */
        public static void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                    KEY_BATCH_ROWID + " INTEGER," +
                    KEY_FILE_ID + " TEXT," +
                    KEY_NAME + " TEXT," +
                    KEY_SIZE_STRING + " TEXT," +
                    KEY_DL_COUNT + " INTEGER," +
                    KEY_DOWNLOADS_ALLOWED + " INTEGER," +
                    KEY_DOWNLOADED + " INTEGER," +
                    KEY_CAN_VIEW + " TEXT" +
                    ")";
            db.execSQL(CREATE_TABLE);
        }

        /**
         * The version numbers are ignored; existing file rows are always discarded.
         */
        public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Always just drop and recreate the table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            create(db);
        }

        /**
         * The insert result is not checked, so a failed insert leaves the file out without any
         * signal to the caller.
         */
        public static void addFile(SRTBatch.File f, long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.insert(TABLE_NAME, null, getValues(f, parentRowid));
        }

        /**
         * Inserts one row per file, each pointing at the parent batch's rowid.
         */
        public static void addBatchFiles(SRTBatch batch, long parentRowid) {
            for (File f : batch.getBatchFiles()) {
                addFile(f, parentRowid);
            }
        }

        /**
         * Looks up by the file row's SQLite rowid, not by the file id; returns null when absent.
         */
        public static SRTBatch.File getFile(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(FilesTable.TABLE_NAME,
                    FilesTable.ALL_COLUMNS,
                    FilesTable.KEY_ROWID + " = ?",
                    new String[] { String.valueOf(rowid) },
                    null,
                    null,
                    null);
            SRTBatch.File out = null;
            try {
                if (cursor.getCount() == 0)
                    return out;
                cursor.moveToFirst();
                out = getFileFromCursorRow(cursor);
            } finally {
                cursor.close();
            }
            return out;
        }

        /**
         * Never loads the parent batch, and gives null when no file has this id.
         */
        public static SRTBatch.File getFile(String fileId) {
            return getFileAndParentBatch(fileId, false).second;
        }

        /**
         * Nothing in the schema makes file_id unique, so if several batches hold the same file id,
         * the first row the cursor returns wins. When nothing matches, both halves are null; the
         * batch is also null when getParent is false or when the parent row no longer exists.
         */
        public static Pair<SRTBatch, SRTBatch.File> getFileAndParentBatch(String fileId, boolean getParent) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(FilesTable.TABLE_NAME,
                    FilesTable.ALL_COLUMNS,
                    FilesTable.KEY_FILE_ID + " = ?",
                    new String[]{String.valueOf(fileId)},
                    null,
                    null,
                    null);
            SRTBatch.File outFile = null;
            SRTBatch outBatch = null;
            try {
                if (cursor.getCount() == 0) {
                    return new Pair<SRTBatch, SRTBatch.File>(null, null);
                }
                cursor.moveToFirst();
                outFile = getFileFromCursorRow(cursor);
                if (getParent) {
                    long batchRowId = cursor.getLong(FilesTable.COLUMNS_MAP.get(FilesTable.KEY_BATCH_ROWID));
                    // The parent lookup runs while this cursor is still open; the finally block
                    // closes it afterwards.
                    outBatch = getSRTBatchByRowId(batchRowId);
                }
            } finally {
                cursor.close();
            }
            return new Pair<SRTBatch, SRTBatch.File>(outBatch, outFile);
        }

        /**
         * With no ORDER BY the file order is whatever SQLite returns; an empty list comes back
         * when the batch has no files.
         */
        public static List<SRTBatch.File> getFiles(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(FilesTable.TABLE_NAME,
                    FilesTable.ALL_COLUMNS,
                    FilesTable.KEY_BATCH_ROWID + " = ?",
                    new String[] { String.valueOf(parentRowid) },
                    null,
                    null,
                    null);
            List<SRTBatch.File> out;
            try {
                out = new ArrayList<SRTBatch.File>(cursor.getCount());
                while (cursor.moveToNext()) {
                    out.add(getFileFromCursorRow(cursor));
                }
            } finally {
                cursor.close();
            }
            return out;
        }

        /**
         * Each stored row is matched against the batch's files by dbRowid: a match is updated and
         * taken out of the list, a row with no match is deleted, and files left in the list are
         * inserted. Example: stored rows 5 and 6, files with dbRowid 5 and null gives update 5,
         * delete 6, insert the other, returning 3. Files are removed from the list returned by
         * getBatchFiles, so that list must support removal.
         */
        public static int updateBatchFiles(SRTBatch batch, long parentRowid) { //matches files to existing rows by their DB rowid
            int rows = 0;
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            Cursor cur = db.query(TABLE_NAME, ALL_COLUMNS, KEY_BATCH_ROWID + " = ?", new String[]{ String.valueOf(parentRowid) }, null, null, null);
            try {
                List<SRTBatch.File> newFiles = batch.getBatchFiles();
                List<Long> rowidsToDelete = new ArrayList<Long>(cur.getCount());
                while (cur.moveToNext()) { //loop through existing files
                    long existingRowid = cur.getLong(COLUMNS_MAP.get(KEY_ROWID));
                    boolean updated = false;
                    Iterator<File> iter = newFiles.iterator();
                    while (iter.hasNext()) { //look to see if it's been updated with new data (e.g. now downloaded)
                        SRTBatch.File newFile = iter.next();
                        // getDbRowid is a boxed Long; the null check comes first because comparing
                        // with == against the long unboxes it, and unboxing null would throw.
                        if (newFile.getDbRowid() != null && newFile.getDbRowid() == existingRowid) {
                            rows += FilesTable.updateFile(existingRowid, FilesTable.getValues(newFile, parentRowid));
                            updated = true;
                            // Removing the match means it cannot match a second row, and it keeps
                            // the file out of the insert pass below.
                            iter.remove();
                            break;
                        }
                    }
                    if (!updated) { //the batch no longer contains this file, so remove it
                        rowidsToDelete.add(Long.valueOf(existingRowid));
                    }
                }
                // Deletions wait until the cursor loop ends, so rows are not removed from the
                // table while it is still being walked.
                for (Long rowidToDelete : rowidsToDelete) {
                    deleteFile(rowidToDelete);
                    ++rows;
                }
                //now newFiles contains only the files that didn't match up with an existing file in the DB.
                for (SRTBatch.File newFile : newFiles) {
                    FilesTable.addFile(newFile, parentRowid);
                    ++rows;
                }
            } finally {
                cur.close();
            }
            return rows;
        }

        /**
         * Returns the number of rows changed, which the reconciler adds to its running total.
         */
        private static int updateFile(long rowid, ContentValues values) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            return db.update(FilesTable.TABLE_NAME, values, FilesTable.KEY_ROWID + " = ?", new String[]{String.valueOf(rowid)});
        }

        public static void deleteFile(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, KEY_ROWID + " = ?", new String[]{ String.valueOf(rowid) });
        }

        /**
         * Removes every file of one batch; deleteSRTBatch calls this before deleting the parent
         * row.
         */
        public static void deleteFiles(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, KEY_BATCH_ROWID + " =?", new String[]{ String.valueOf(parentRowid) });
        }

        /**
         * The parent rowid is rewritten on every update, so a file stays attached to the batch it
         * is reconciled under.
         */
        private static ContentValues getValues(SRTBatch.File f, long parentRowid) {
            ContentValues values = new ContentValues(10);
            values.put(KEY_BATCH_ROWID, parentRowid);
            values.put(KEY_FILE_ID, f.getId());
            values.put(KEY_NAME, f.getName());
            values.put(KEY_SIZE_STRING, f.getSizeString());
            values.put(KEY_DL_COUNT, f.getDownloadCount());
            values.put(KEY_DOWNLOADS_ALLOWED, f.getDownloadsAllowed());
            values.put(KEY_DOWNLOADED, f.isDownloaded());
            values.put(KEY_CAN_VIEW, f.canView());
            return values;
        }

        private static SRTBatch.File getFileFromCursorRow(Cursor c) {
            SRTBatch.File f = new SRTBatch.File();
            f.setId(c.getString(COLUMNS_MAP.get(KEY_FILE_ID)));
            f.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
            f.setSizeString(c.getString(COLUMNS_MAP.get(KEY_SIZE_STRING)));
            f.setDownloadCount(c.getInt(COLUMNS_MAP.get(KEY_DL_COUNT)));
            f.setDownloadsAllowed(c.getInt(COLUMNS_MAP.get(KEY_DOWNLOADS_ALLOWED)));
            f.setDownloaded(c.getInt(COLUMNS_MAP.get(KEY_DOWNLOADED)) == 1);
            f.setCanView(c.getInt(COLUMNS_MAP.get(KEY_CAN_VIEW)) == 1);
            // Keeping the rowid on the model is what lets a later updateBatchFiles update this row
            // instead of inserting a duplicate.
            f.setDbRowid(c.getLong(COLUMNS_MAP.get(KEY_ROWID)));
            return f;
        }
    }

    /**
     * Holds the recipients of sent batches, linked to the parent through batch_rowid and
     * reconciled through dbRowid in the same way as files.
     */
    public static class RecipientsTable {
        public static final String TABLE_NAME = "srt_recipients";
        public static final String KEY_ROWID = "rowid"; //implicit...
        public static final String KEY_BATCH_ROWID = "batch_rowid";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_NAME = "name";
        public static final String KEY_DL_COUNT = "dl_count";
        public static final String KEY_DL_STRING_STYLE = "dl_str_style";
        public static final String KEY_DOWNLOADED = "downloaded";
        public static final String KEY_LAST_DOWNLOAD_TIME = "last_dl_time";
        public static final String KEY_CAN_RESEND = "can_resend";
        public static final String KEY_CANNOT_RESEND_REASON = "cant_resend_reason";

        /**
         * Column positions here give the COLUMNS_MAP indexes used by getRecipientFromCursorRow,
         * e.g. rowid 0, batch_rowid 1, email 2.
         */
        public static final String ALL_COLUMNS[] = { KEY_ROWID, KEY_BATCH_ROWID, KEY_EMAIL, KEY_NAME, KEY_DL_COUNT, KEY_DL_STRING_STYLE, KEY_DOWNLOADED, KEY_LAST_DOWNLOAD_TIME, KEY_CAN_RESEND, KEY_CANNOT_RESEND_REASON };
        public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
            private static final long serialVersionUID = -5806478772669194685L;

            {
                for (int colIndex = 0; colIndex < ALL_COLUMNS.length; ++colIndex) {
                    put(ALL_COLUMNS[colIndex], Integer.valueOf(colIndex));
                }
            }
        };

        public static void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                    KEY_BATCH_ROWID + " INTEGER," +
                    KEY_EMAIL + " TEXT," +
                    KEY_NAME + " TEXT," +
                    KEY_DL_COUNT + " INTEGER," +
                    KEY_DL_STRING_STYLE + " INTEGER," +
                    KEY_DOWNLOADED + " INTEGER," +
                    KEY_LAST_DOWNLOAD_TIME + " INTEGER," +
                    KEY_CAN_RESEND + " INTEGER," +
                    KEY_CANNOT_RESEND_REASON + " TEXT" +
                    ")";
            db.execSQL(CREATE_TABLE);
        }

        /**
         * The version numbers are ignored; all stored recipients are discarded.
         */
        public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Always just drop and recreate the table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            create(db);
        }

        public static void addRecipient(SRTSentBatch.Recipient r, long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.insert(TABLE_NAME, null, getValues(r, parentRowid));
        }

        /**
         * Batches that are not sent batches add no recipient rows.
         */
        public static void addBatchRecipients(SRTBatch batch, long parentRowid) {
            if (batch instanceof SRTSentBatch) {
                SRTSentBatch b = (SRTSentBatch) batch;
                for (SRTSentBatch.Recipient r : b.getRecipients()) {
                    addRecipient(r, parentRowid);
                }
            }
        }

        /**
         * Looks up by the recipient row's rowid; returns null when absent.
         */
        public static Recipient getRecipient(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    ALL_COLUMNS,
                    KEY_ROWID + " = ?",
                    new String[] { Long.toString(rowid) },
                    null,
                    null,
                    null);
            Recipient out = null;
            try {
                if (cursor.getCount() == 0)
                    return out;
                cursor.moveToFirst();
                out = getRecipientFromCursorRow(cursor);
            } finally {
                cursor.close();
            }
            return out;
        }

        /**
         * Returns an empty list when the batch has no recipients; with no ORDER BY, the order is
         * whatever SQLite returns.
         */
        public static List<Recipient> getRecipients(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    ALL_COLUMNS,
                    KEY_BATCH_ROWID + " = ?",
                    new String[] { String.valueOf(parentRowid) },
                    null,
                    null,
                    null);
            List<Recipient> out;
            try {
                out = new ArrayList<Recipient>(cursor.getCount());
                while (cursor.moveToNext()) {
                    out.add(getRecipientFromCursorRow(cursor));
                }
            } finally {
                cursor.close();
            }
            return out;
        }

        /**
         * Returns 0 without touching the database for any batch that is not a sent batch.
         * Otherwise it uses the same three steps as updateBatchFiles: update the rows whose rowid
         * matches a recipient's dbRowid, delete stored rows that no recipient matched, and insert
         * the recipients that are left.
         */
        public static int updateBatchRecipients(SRTBatch batch, long parentRowid) { //requires that all recipients have a unique ID or the update won't work...
            int rows = 0;
            if (!(batch instanceof SRTSentBatch)) return rows;
            SRTSentBatch b = (SRTSentBatch) batch;
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            Cursor cur = db.query(TABLE_NAME, ALL_COLUMNS, KEY_BATCH_ROWID + " = ?", new String[]{ String.valueOf(parentRowid) }, null, null, null);
            try {
                List<Recipient> newRecipients = b.getRecipients();
                List<Long> rowidsToDelete = new ArrayList<Long>(cur.getCount());
                while (cur.moveToNext()) { //loop through existing recipients
                    long existingRowid = cur.getLong(COLUMNS_MAP.get(KEY_ROWID));
                    boolean updated = false;
                    Iterator<Recipient> iter = newRecipients.iterator();
                    while (iter.hasNext()) { //look to see if it's been updated with new data (e.g. now downloaded)
                        Recipient newRecipient = iter.next();
                        // The null check must come before the == comparison, which unboxes the
                        // Long dbRowid.
                        if (newRecipient.getDbRowid() != null && newRecipient.getDbRowid() == existingRowid) {
                            rows += updateRecipient(existingRowid, getValues(newRecipient, parentRowid));
                            updated = true;
                            // Removing the matched recipient from getRecipients' list leaves only
                            // unmatched ones for the insert loop, and it requires that list to
                            // support removal.
                            iter.remove();
                            break;
                        }
                    }
                    if (!updated) { //the batch no longer contains this recipient, so remove it
                        rowidsToDelete.add(Long.valueOf(existingRowid));
                    }
                }
                // Deletions are made after the cursor loop has finished reading stored rows.
                for (Long rowidToDelete : rowidsToDelete) {
                    deleteRecipient(rowidToDelete);
                    ++rows;
                }
                //now newRecipients contains only the recipients that didn't match up with an existing recipient in the DB.
                for (Recipient newRecipient : newRecipients) {
                    RecipientsTable.addRecipient(newRecipient, parentRowid);
                    ++rows;
                }
            } finally {
                cur.close();
            }
            return rows;
        }

        private static int updateRecipient(long rowid, ContentValues values) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            return db.update(RecipientsTable.TABLE_NAME, values, RecipientsTable.KEY_ROWID + " = ?", new String[]{String.valueOf(rowid)});
        }

        public static void deleteRecipient(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, KEY_ROWID + " = ?", new String[]{ Long.toString(rowid) });
        }

        public static void deleteRecipients(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, KEY_BATCH_ROWID + " =?", new String[]{ String.valueOf(parentRowid) });
        }

        /**
         * The download string style is stored as its enum ordinal and read back through
         * StringStyle.values(), so the enum's order must stay stable.
         */
        private static ContentValues getValues(Recipient r, long parentRowid) {
            ContentValues values = new ContentValues(9);
            values.put(KEY_BATCH_ROWID, parentRowid);
            values.put(KEY_EMAIL, r.getEmail());
            values.put(KEY_NAME, r.getName());
            values.put(KEY_DL_COUNT, r.getDownloadCount());
            values.put(KEY_DL_STRING_STYLE, r.getDownloadStringStyle().ordinal());
            values.put(KEY_DOWNLOADED, r.isDownloaded());
            values.put(KEY_LAST_DOWNLOAD_TIME, r.getLastDownloadTS());
            values.put(KEY_CAN_RESEND, r.canResend());
            values.put(KEY_CANNOT_RESEND_REASON, r.getCannotResendReason());
            return values;
        }

        /**
         * The cursor must come from an ALL_COLUMNS query, because every column is read by its
         * COLUMNS_MAP index.
         */
        private static Recipient getRecipientFromCursorRow(Cursor c) {
            Recipient r = new Recipient();
            r.setEmail(c.getString(COLUMNS_MAP.get(KEY_EMAIL)));
            r.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
            r.setDownloadCount(c.getInt(COLUMNS_MAP.get(KEY_DL_COUNT)));
            int rawStyle = c.getInt(COLUMNS_MAP.get(KEY_DL_STRING_STYLE));
            // A stored ordinal outside StringStyle's range throws ArrayIndexOutOfBoundsException
            // here.
            r.setDownloadStringStyle(StringStyle.values()[rawStyle]);
            r.setDownloaded(c.getInt(COLUMNS_MAP.get(KEY_DOWNLOADED)) == 1);
            r.setLastDownloadTS(c.getLong(COLUMNS_MAP.get(KEY_LAST_DOWNLOAD_TIME)));
            r.setCanResend(c.getInt(COLUMNS_MAP.get(KEY_CAN_RESEND)) == 1);
            r.setCannotResendReason(c.getString(COLUMNS_MAP.get(KEY_CANNOT_RESEND_REASON)));
            // Storing the rowid lets updateBatchRecipients match this recipient to its row later.
            r.setDbRowid(c.getLong(COLUMNS_MAP.get(KEY_ROWID)));
            return r;
        }
    }

    /**
     * Keeps one flag per batch rowid saying that the batch's password was once verified.
     */
    public static class PasswordsTable {
        public static final String TABLE_NAME = "srt_passwords";
        public static final String KEY_ROWID = "rowid";
        public static final String KEY_BATCH_ROWID = "batch_rowid";
        public static final String KEY_PASSWORD_ONCE_VERIFIED = "password_once_verified";

        /**
         * Only the flag is projected, and there is no COLUMNS_MAP, so loadPasswordData finds the
         * column by name.
         */
        public static final String ALL_COLUMNS[] = { KEY_PASSWORD_ONCE_VERIFIED };

        public static void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                    KEY_ROWID + " PRIMARY KEY, " +
                    KEY_BATCH_ROWID + " INTEGER UNIQUE," + //unique so replace() overwrites the row for a batch
                    KEY_PASSWORD_ONCE_VERIFIED + " INTEGER" +
                    ")";
            db.execSQL(CREATE_TABLE);
        }

        /**
         * The version numbers are ignored; all stored verification flags are discarded.
         */
        public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Always just drop and recreate the table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            create(db);
        }

        public static void savePasswordData(SRTBatch batch, long parentRowid) { //doesn't store the password, only remembers that it was once verified.
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            if (batch.passwordOnceVerified()) { //only need code to remember the verification if verified
                ContentValues values = new ContentValues(2);
                values.put(KEY_BATCH_ROWID, parentRowid);
                // Inside this branch the flag is always true, so the stored value is always 1.
                values.put(KEY_PASSWORD_ONCE_VERIFIED, batch.passwordOnceVerified() ? 1 : 0);
                // Because batch_rowid is UNIQUE, replace deletes any existing row for the same
                // batch before inserting, which keeps at most one row per batch.
                db.replace(TABLE_NAME, null, values);
            }
        }

        /**
         * When no row exists for the batch, the flag on the model is left as it was instead of
         * being set to false.
         */
        public static void loadPasswordData(SRTBatch batch, long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

            Cursor cursor = null;
            try {
                // The query runs inside the try, so if it throws, cursor is still null and the
                // finally block skips close.
                cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_BATCH_ROWID + " = ?", new String[] { String.valueOf(parentRowid) }, null, null, null);

                if (cursor.moveToFirst()) {
                    batch.setPasswordOnceVerified(cursor.getInt(cursor.getColumnIndex(KEY_PASSWORD_ONCE_VERIFIED)) == 1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Called by deleteSRTBatch so that no flag stays behind for a batch rowid that has been
         * removed.
         */
        public static void deletePasswordData(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, PasswordsTable.KEY_BATCH_ROWID + " =?", new String[]{ String.valueOf(parentRowid) });
        }
    }
}
