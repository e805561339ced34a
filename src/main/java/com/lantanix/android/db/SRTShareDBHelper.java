/*
 * Stores shares and their participants in two SQLite tables and rebuilds SRTShare objects from
 * them. A share row is found by folder id plus direction ordinal. A participant row points at its
 * share through share_rowid and at a folder through folder_id, so one row can serve a share, a
 * folder, or both, and -1 in either column detaches it from that side. addSRTShare and
 * updateSRTShare write the share row, sync its participant rows and then mark the direction in
 * TrackerEventDBHelper. Observers hear of the change only when notifyUpdates is called afterwards.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.SRTShare.Participant;
import com.lantanix.android.model.TrackerEvent.Direction;
import com.lantanix.android.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SRTShareDBHelper {

    private static final String TAG = SRTShareDBHelper.class.getSimpleName();

    public static final String TABLE_NAME = "srt_shares";
    /**
     * SQLite's implicit row id: never declared in CREATE TABLE but selectable by this name, and
     * the value participant rows store as share_rowid.
     */
    public static final String KEY_ROWID = "rowid";
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_TIMESTAMP = "time";
            public static final String TIMESTAMP_INDEX_NAME = "timestamp_idx";
    public static final String KEY_FOLDER_ID = "folder_id";
    public static final String KEY_WORKSPACE_ID = "ws_id";
    public static final String KEY_FOLDER_NAME = "folder_name";
    public static final String KEY_SHARER_EMAIL = "sharer_email";
    public static final String KEY_SHARER_NAME = "sharer_name";
    public static final String KEY_SHARER_USERID = "sharer_uid";
    public static final String KEY_ARCHIVED = "archived";

    /**
     * Projection for every query here that reads whole share rows; the order of this array fixes
     * the cursor indexes that COLUMNS_MAP hands out.
     */
    public static final String[] ALL_COLUMNS = { KEY_ROWID, KEY_DIRECTION,
            KEY_TIMESTAMP, KEY_FOLDER_ID, KEY_WORKSPACE_ID, KEY_FOLDER_NAME,
            KEY_SHARER_EMAIL, KEY_SHARER_NAME, KEY_SHARER_USERID, KEY_ARCHIVED };

    /**
     * Maps each column name to its position in ALL_COLUMNS, e.g. KEY_TIMESTAMP to 2. That matches
     * the cursor index only because queries pass ALL_COLUMNS as the projection. Built by an
     * anonymous HashMap subclass with an instance initializer, hence the serialVersionUID.
     */
    public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -1364347466005532232L;

        {
            for (int columnIndex = 0; columnIndex < ALL_COLUMNS.length; columnIndex++) {
                put(ALL_COLUMNS[columnIndex], columnIndex);
            }
        }
    };

    /**
     * Drops before creating, so any stored shares are lost, and then rebuilds the participants
     * table, which empties that table too.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_DIRECTION + " INTEGER," + KEY_TIMESTAMP + " INTEGER,"
                + KEY_FOLDER_ID + " INTEGER," + KEY_WORKSPACE_ID + " TEXT,"
                + KEY_FOLDER_NAME + " TEXT," + KEY_SHARER_EMAIL + " TEXT,"
                + KEY_SHARER_NAME + " TEXT," + KEY_SHARER_USERID + " TEXT,"
                + KEY_ARCHIVED + " INTEGER"
                + ")";
        db.execSQL(CREATE_TABLE);
        String CREATE_INDEX = "CREATE INDEX " + TIMESTAMP_INDEX_NAME + " ON "
                + TABLE_NAME + "(" + KEY_TIMESTAMP + ");";
        db.execSQL(CREATE_INDEX);
        ParticipantsTable.create(db);
    }

    /**
     * Discards rather than migrates: whatever oldVersion and newVersion are, the share and
     * participants tables both end up freshly created and empty.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
        ParticipantsTable.upgrade(db, oldVersion, newVersion);
    }

    public static void addSRTShare(SRTShare share) {
        // add the row
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        // insert returns -1 on failure. Participants are stored and the direction marked only for
        // a real row, because participant rows need its rowid.
        long rowid = db.insert(TABLE_NAME, null, getValues(share));
        if (rowid != -1) {
            ParticipantsTable.updateShareParticipants(share, rowid);
            TrackerEventDBHelper.setUpdated(share.getDirection());
        }
    }

    /**
     * Returns null when nothing matches; if several rows share folder and direction, only the
     * first row the cursor yields is turned into a share.
     */
    public static SRTShare getSRTShare(String folderID, Direction dxn) {
        SRTShare out = null;
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FOLDER_ID + " = ? AND " + KEY_DIRECTION + " = ?",
                new String[] { folderID, String.valueOf(dxn.ordinal())}, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return out;
            }
            cursor.moveToFirst();
            out = getSRTShareFromCursorRow(cursor);
        } finally {
            cursor.close();
        }

        return out;
    }

    public static List<SRTShare> getAllSRTShares(Direction dxn) {
        SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
        // Sorted newest first by time, the order mergeNSort in TrackerEventDBHelper expects when
        // interleaving with batches.
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_DIRECTION + "=?",
                new String[] { String.valueOf(dxn.ordinal())}, null, null,
                KEY_TIMESTAMP + " DESC");
        List<SRTShare> out = null;
        try {
            // Gives an empty list, not null, when no share has this direction.
            out = new ArrayList<SRTShare>(cursor.getCount());
            if (cursor.getCount() == 0) {
                return out;
            }
            while (cursor.moveToNext()) {
                out.add(getSRTShareFromCursorRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Counts shares of both directions by running SELECT * and reading the cursor's row count.
     */
    public static int getRowCount() {
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase database = DBManager.getDBManager().getReadableDatabase();
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Upsert keyed by folder id and direction. With no match it delegates to addSRTShare and
     * reports 1 whatever the insert did. Otherwise it syncs participants against the existing
     * rowid, rewrites the row, and marks the direction only if the update touched a row.
     */
    public static int updateSRTShare(SRTShare share) {
        int rows = 1;
        SQLiteDatabase db =  DBManager.getDBManager().getWritableDatabase();

        Cursor cur = db.query(TABLE_NAME, new String[] { KEY_ROWID },
                KEY_FOLDER_ID +" =? AND " + KEY_DIRECTION + "=?",
                new String[] { share.getFolderIDString(), String.valueOf(share.getDirection().ordinal()) }, null, null,
                null);
        long rowid;
        try {
            if (cur.getCount() == 0) {
                addSRTShare(share);
                return rows;
            } else {
                cur.moveToFirst();
                rowid = cur.getLong(0);
            }
        } finally {
            cur.close();
        }

        // Participants are synced before the share row is rewritten; both use the rowid read
        // above, which the update leaves unchanged.
        ParticipantsTable.updateShareParticipants(share, rowid);
        ContentValues values = getValues(share);
        rows = db.update(TABLE_NAME, values, KEY_ROWID +" =? ", new String[] {String.valueOf(rowid) });
        if (rows> 0) {
            TrackerEventDBHelper.setUpdated(share.getDirection());
        }
        return rows;
    }

    /**
     * Returns silently when no row matches. Participants are handled first because
     * deleteParticipantsByParentShare needs the share's rowid, which is gone once the row is
     * deleted.
     */
    public static void deleteSRTShare(long folderID, Direction dxn) {
        SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, new String[] { KEY_ROWID },
                KEY_FOLDER_ID + " =? AND " + KEY_DIRECTION + "=?",
                new String[] { Long.toString(folderID), String.valueOf(dxn.ordinal()) }, null, null, null);
        long rowid;
        try {
            if (cur.getCount() == 0) {
                return;
            } else {
                cur.moveToFirst();
                rowid = cur.getLong(0);
            }
        } finally {
            cur.close();
        }

        ParticipantsTable.deleteParticipantsByParentShare(folderID, rowid);
        db.delete(TABLE_NAME, KEY_ROWID + " =? ",
                new String[] { String.valueOf(rowid) });
        
        // Marked whether or not delete actually removed a row.
        TrackerEventDBHelper.setUpdated(dxn);
    }

    public static void deleteSRTShare(SRTShare share) {
        deleteSRTShare(share.getFolderID(), share.getDirection());
    }

    /**
     * A null direction leaves that column out, so an insert stores NULL and an update keeps the
     * old value. archived is written as 0 on every call, so an update also resets it. getSharer
     * must return non-null here.
     */
    private static ContentValues getValues(SRTShare share) {
        ContentValues values = new ContentValues(16);

        Direction dir = share.getDirection();
        if (dir != null) {
            values.put(KEY_DIRECTION, dir.ordinal());
        }
        values.put(KEY_TIMESTAMP, share.getTime());
        values.put(KEY_FOLDER_ID, share.getFolderID());
        values.put(KEY_WORKSPACE_ID, share.getWorkspaceID());
        values.put(KEY_FOLDER_NAME, share.getFolderName());

        User sharer = share.getSharer();
        values.put(KEY_SHARER_EMAIL, sharer.getEmail());
        values.put(KEY_SHARER_NAME, sharer.getName());
        values.put(KEY_SHARER_USERID, sharer.getUserId());
        values.put(KEY_ARCHIVED, 0);

        return values;
    }

    private static SRTShare getSRTShareFromCursorRow(Cursor c) {
        long rowid = c.getLong(COLUMNS_MAP.get(KEY_ROWID));
        // Direction is stored as its ordinal, so reordering the enum's constants changes how
        // existing rows read back.
        Direction dxn = Direction.values()[c.getInt(COLUMNS_MAP.get(KEY_DIRECTION))];
        SRTShare share = new SRTShare(dxn);
        share.setTime(c.getLong(COLUMNS_MAP.get(KEY_TIMESTAMP)));
        share.setFolderID(c.getLong(COLUMNS_MAP.get(KEY_FOLDER_ID)));
        share.setWorkspaceID(c.getString(COLUMNS_MAP.get(KEY_WORKSPACE_ID)));
        share.setFolderName(c.getString(COLUMNS_MAP.get(KEY_FOLDER_NAME)));

        User sharer = new User(c.getString(COLUMNS_MAP.get(KEY_SHARER_EMAIL)),
                c.getString(COLUMNS_MAP.get(KEY_SHARER_NAME)),
                 c.getString(COLUMNS_MAP.get(KEY_SHARER_USERID)));
        share.setSharer(sharer);

        // Each share costs one more query: its participants are fetched by this share's rowid, not
        // by folder id.
        share.setParticipants(ParticipantsTable.getParticipants(rowid));
        return share;
    }

    /**
     * Participant rows keep share rowid and folder id separately so a row can belong to a share,
     * to a folder, or to both. The methods below detach a row from one owner with -1 while the
     * other owner exists, and delete it when the other is absent.
     */
    public static class ParticipantsTable {

        public static final String TABLE_NAME = "srt_share_participants";
        public static final String KEY_ROWID = "rowid";
        public static final String KEY_SHARE_ROWID = "share_rowid";
        public static final String KEY_FOLDER_ID = "folder_id";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_NAME = "name";
        public static final String KEY_USERID = "uid";
        public static final String KEY_MESSAGE = "msg";
        public static final String KEY_READONLY = "readonly";
        public static final String KEY_SHARE_TS = "share_ts";
        public static final String KEY_ACCEPT_TS = "accept_ts";
        public static final String KEY_ACCEPTED = "accepted";

        public static final String[] ALL_COLUMNS = { KEY_ROWID,
                KEY_SHARE_ROWID, KEY_FOLDER_ID, KEY_EMAIL, KEY_NAME, KEY_USERID,
                KEY_MESSAGE, KEY_READONLY, KEY_SHARE_TS, KEY_ACCEPT_TS,
                KEY_ACCEPTED };

        /**
         * Same column-to-index map as the outer one, built over this table's ALL_COLUMNS.
         */
        public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>() {
            private static final long serialVersionUID = -4569411489984740549L;

            {
                for (int columnIndex = 0; columnIndex < ALL_COLUMNS.length; columnIndex++) {
                    put(ALL_COLUMNS[columnIndex], columnIndex);
                }
            }
        };

        /**
         * No column has a DEFAULT clause, so a column left out of an insert's values, such as
         * share_rowid for folder-only participants, is stored as NULL.
         */
        public static void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                    + KEY_SHARE_ROWID + " INTEGER," + KEY_FOLDER_ID
                    + " INTEGER," + KEY_EMAIL + " TEXT," + KEY_NAME + " TEXT,"
                    + KEY_USERID + " TEXT," + KEY_MESSAGE + " TEXT,"
                    + KEY_READONLY + " INTEGER," + KEY_SHARE_TS + " INTEGER,"
                    + KEY_ACCEPT_TS + " INTEGER," + KEY_ACCEPTED + " INTEGER"
                    + ")";
            db.execSQL(CREATE_TABLE);
        }

        public static void upgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            create(db);
        }
        
        /**
         * Insert path for a share's participant: both share rowid and folder id are written. The
         * id is wrapped in an HTFolder because getValues reads it through getFolderId.
         */
        private static void addParticipant(Participant p, long parentRowid, long parentFolderId) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.insert(TABLE_NAME, null, getValues(p, new HTFolder(parentFolderId), parentRowid));
        }
        
        /**
         * Insert path for a folder's participant: share_rowid is not written and so is stored as
         * NULL.
         */
        private static void addParticipant(Participant p, HTFolder parentFolder) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.insert(TABLE_NAME, null, getValues(p, parentFolder));
        }

        /**
         * Looks up one participant by its own rowid; null when no row has it.
         */
        public static Participant getParticipant(long rowid) {
            Participant out = null;
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_ROWID
                    + " = ?", new String[] { String.valueOf(rowid) }, null,
                    null, null);
            try {
                if (cursor.getCount() == 0) {
                    return out;
                }
                cursor.moveToFirst();
                out = getParticipantFromCursorRow(cursor);
            } finally {
                cursor.close();
            }

            return out;
        }

        /**
         * Rows dissociated to -1 no longer match a share. Empty list, not null, when there are
         * none; no ordering is requested.
         */
        public static List<Participant> getParticipants(long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_SHARE_ROWID
                    + " = ?", new String[] { String.valueOf(parentRowid) },
                    null, null, null);
            List<Participant> out = null;
            try {
                out = new ArrayList<Participant>(cursor.getCount());
                while (cursor.moveToNext()) {
                    out.add(getParticipantFromCursorRow(cursor));
                }
            } finally {
                cursor.close();
            }

            return out;
        }
        
        /**
         * Keyed by folder id instead, so it returns rows of any share on this folder that still
         * keep the folder link.
         */
        public static List<Participant> getParticipants(HTFolder parentFolder) {
            SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FOLDER_ID
                    + " = ?", new String[] { String.valueOf(parentFolder.getFolderId()) },
                    null, null, null);
            List<Participant> out = null;
            try {
                out = new ArrayList<Participant>(cursor.getCount());
                while (cursor.moveToNext()) {
                    out.add(getParticipantFromCursorRow(cursor));
                }
            } finally {
                cursor.close();
            }

            return out;
        }

        /**
         * Make sure the ROWIDs on the participants are all updated
         * 
         * @param share
         */
        public static void updateShareParticipants(SRTShare share, long parentRowid) {
            // Matches stored rows to the share's participants by database rowid, or by email,
            // ignoring case, for participants without a rowid. Participants left unmatched are
            // inserted as new rows. Stored rows left unmatched are dissociated when an HTFolder
            // record exists for the folder, otherwise deleted.
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            Cursor cur = db.query(TABLE_NAME, ALL_COLUMNS, KEY_SHARE_ROWID + " = ?",
                    new String[] { String.valueOf(parentRowid) }, null, null, null);
            final List<Participant> newParts;
            final List<Long> rowidsToDelete;
            try {
                newParts = share.getParticipants();
                rowidsToDelete = new ArrayList<Long>(cur.getCount());
                while (cur.moveToNext()) {
                    long existingRowid = cur.getLong(COLUMNS_MAP.get(KEY_ROWID));
                    boolean updated = false;
                    for (Participant newPart : newParts) {
                        // A participant carrying a stored rowid matches only that row; one without
                        // falls back to email. Example: stored rows 7 (a@x) and 8 (b@x),
                        // participants A with rowid 7 and C with no rowid and email c@x: row 7 is
                        // rewritten from A, row 8 goes to rowidsToDelete, and C is inserted at the
                        // end.
                        if (newPart.getDbRowid() != null ? newPart.getDbRowid() == existingRowid
                                : newPart.getEmail().equalsIgnoreCase(cur.getString(COLUMNS_MAP.get(KEY_EMAIL)))) {
                            updateParticipant(existingRowid, getValues(newPart,
                                    new HTFolder(share.getFolderID()),
                                    parentRowid));
                            // The removal happens just before break, so iteration never continues
                            // on the changed list. It also stops one participant from claiming a
                            // second row or being inserted again.
                            newParts.remove(newPart);
                            updated = true;
                            break;
                        }
                    }
                    if (!updated) {
                        rowidsToDelete.add(existingRowid);
                    }
                }
            } finally {
                cur.close();
            }

            // Runs after the cursor is closed, with a single folder lookup that decides the fate
            // of every unmatched row.
            boolean hasHTFolder = (HTFolderDBHelper.getHTFolder(share.getFolderID(), false) != null);

            for (Long rowid : rowidsToDelete) {
                if (hasHTFolder) {
                    dissociateParentRowIdFromParticipant(rowid);
                } else {
                    deleteParticipant(rowid);
                }
            }

            // Whatever is left in newParts matched no stored row and gets a new row tied to both
            // this share and its folder.
            for (Participant newPart : newParts) {
                addParticipant(newPart, parentRowid, share.getFolderID());
            }
        }

        /**
         * Make sure the stored participants of the folder match its current list
         * 
         * @param folder
         */
        public static void updateFolderParticipants(HTFolder folder) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            Cursor cur = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FOLDER_ID + " = ?",
                    new String[] { String.valueOf(folder.getFolderId()) }, null, null, null);
            final List<Participant> partsToAdd;
            final List<Long> rowidsToDelete;
            try {
                List<Participant> newParts = folder.getParticipants();
                // A copy, so matched participants can be dropped from it while newParts is still
                // iterated for the following stored rows.
                partsToAdd = new LinkedList<Participant>(newParts);
                rowidsToDelete = new ArrayList<Long>(cur.getCount());
                while (cur.moveToNext()) {
                    boolean updated = false;
                    for (Participant newPart : newParts) {
                        String curEmail = cur.getString(COLUMNS_MAP.get(KEY_EMAIL));
                        // Folder participants match on email alone, ignoring case; stored rowids
                        // play no part here.
                        if (newPart.getEmail().equalsIgnoreCase(curEmail)) {
                            // Targets folder id plus the stored email, so every row of this folder
                            // with exactly that email is rewritten. share_rowid stays as it was
                            // because this getValues supplies no parent rowid.
                            db.update(TABLE_NAME,
                                    getValues(newPart, folder), KEY_FOLDER_ID
                                            + " =? AND " + KEY_EMAIL + " =?",
                                    new String[] { String.valueOf(folder.getFolderId()), curEmail });
                            partsToAdd.remove(newPart);
                            updated = true;
                            break;
                        }
                    }
                    if (!updated) {
                        rowidsToDelete.add(cur.getLong(COLUMNS_MAP.get(KEY_ROWID)));
                    }
                }
            } finally {
                cur.close();
            }
            
            // Checks whether any share row of either direction uses this folder id; only the count
            // is read.
            Cursor shareCursor = db.query(SRTShareDBHelper.TABLE_NAME, new String[0], SRTShareDBHelper.KEY_FOLDER_ID + " = ?",
                    new String[] { String.valueOf(folder.getFolderId()) }, null, null, null);
            boolean hasSRTShare = (shareCursor.getCount() > 0);
            shareCursor.close();

            // With a share on the folder, unmatched rows lose only their folder link and stay
            // available to the share; without one they are deleted.
            for (Long rowid : rowidsToDelete) {
                if (hasSRTShare) {
                    dissociateFolderIdFromParticipant(rowid);
                } else {
                    deleteParticipant(rowid);
                }
            }

            // Participants whose email matched no stored row get new folder-only rows.
            for (Participant partToAdd : partsToAdd) {
                addParticipant(partToAdd, folder);
            }
        }

        private static int updateParticipant(long rowid, ContentValues values) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            return db.update(TABLE_NAME, values, KEY_ROWID + " = ?",
                    new String[] { String.valueOf(rowid) });
        }

        /**
         * Sets folder_id to -1 so lookups by folder id skip the row while its share link stays.
         */
        private static void dissociateFolderIdFromParticipant(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            ContentValues clearParentRowIdValues = new ContentValues(1);
            clearParentRowIdValues.put(KEY_FOLDER_ID, -1);
            db.update(TABLE_NAME, clearParentRowIdValues,
                    KEY_ROWID + " = ?", new String[] { String.valueOf(rowid) });
        }

        /**
         * Sets share_rowid to -1 so lookups by share rowid skip the row while its folder link
         * stays.
         */
        private static void dissociateParentRowIdFromParticipant(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            ContentValues clearParentRowIdValues = new ContentValues(1);
            clearParentRowIdValues.put(KEY_SHARE_ROWID, -1);
            db.update(TABLE_NAME, clearParentRowIdValues,
                    KEY_ROWID + " = ?", new String[] { String.valueOf(rowid) });
        }

        private static void deleteParticipant(long rowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();
            db.delete(TABLE_NAME, KEY_ROWID + " = ?",
                    new String[] { String.valueOf(rowid) });
        }

        /**
         * Called before a share row is deleted. The choice between keeping and deleting is made
         * once for all rows of the share, based on whether HTFolderDBHelper.getHTFolder returns a
         * folder for folderId.
         */
        public static void deleteParticipantsByParentShare(long folderId, long parentRowid) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

            boolean hasHTFolder = (HTFolderDBHelper.getHTFolder(folderId, false) != null);

            if (hasHTFolder) {
                // dissociate the share; leave the folder association
                ContentValues clearParentRowIdValues = new ContentValues(1);
                clearParentRowIdValues.put(KEY_SHARE_ROWID, -1);
                db.update(TABLE_NAME, clearParentRowIdValues,
                        KEY_SHARE_ROWID + " = ?",
                        new String[] { String.valueOf(parentRowid) });

            } else {
                db.delete(TABLE_NAME, KEY_SHARE_ROWID +" =?",
                        new String[] { String.valueOf(parentRowid) });
            }
        }
        
        public static void deleteParticipantsByParentFolder(long folderId) {
            SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

            // This query only tells whether any row carries the folder id; its rows are never
            // read.
            Cursor cur = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FOLDER_ID + " = ?",
                    new String[] { String.valueOf(folderId) }, null, null, null);
            try {
                if (cur.getCount() != 0) {
                    // dissociate the rows a share still holds; delete the rest
                    ContentValues clearFolderIdValues = new ContentValues(1);
                    clearFolderIdValues.put(KEY_FOLDER_ID, -1);
                    // Must run before the delete: rows with a positive share_rowid move to
                    // folder_id -1 and fall outside the delete. Rows with share_rowid NULL or -1
                    // stay and are deleted, since NULL > 0 is not true in SQL.
                    db.update(TABLE_NAME, clearFolderIdValues,
                            KEY_FOLDER_ID + " =? AND " + KEY_SHARE_ROWID + " > 0",
                            new String[] { String.valueOf(folderId) });
                    db.delete(TABLE_NAME, KEY_FOLDER_ID +" =?",
                            new String[] { String.valueOf(folderId) });
                }
            } finally {
                cur.close();
            }
        }
        
        /**
         * Folder-side values: no share rowid, so an update leaves share_rowid untouched and an
         * insert stores NULL.
         */
        private static ContentValues getValues(Participant part, HTFolder parentFolder) {
            return getValues(part, parentFolder, null);
        }

        /**
         * Timestamps are written only when positive, so an update keeps the stored share or accept
         * time when the participant holds 0, and an insert leaves that column NULL. All other
         * participant fields are written unconditionally.
         */
        private static ContentValues getValues(Participant part, HTFolder parentFolder, Long parentRowid) {
            ContentValues values = new ContentValues(8);
            if (parentRowid != null) {
                values.put(KEY_SHARE_ROWID, parentRowid);
            }
            values.put(KEY_FOLDER_ID, parentFolder.getFolderId());
            values.put(KEY_EMAIL, part.getEmail());
            values.put(KEY_NAME, part.getName());
            values.put(KEY_USERID, part.getUserId());
            values.put(KEY_MESSAGE, part.getMessage());
            values.put(KEY_READONLY, part.getReadOnly());
            long shareTS = part.getShareTS();
            if (shareTS > 0) {
                values.put(KEY_SHARE_TS, shareTS);
            }
            long acceptTS = part.getAcceptTS();
            if (acceptTS > 0) {
                values.put(KEY_ACCEPT_TS, acceptTS);
            }
            values.put(KEY_ACCEPTED, part.getAccepted());

            return values;
        }

        /**
         * readonly and accepted read as true only for a stored 1. The row's rowid is copied onto
         * the participant so updateShareParticipants can match it back to this row.
         */
        private static Participant getParticipantFromCursorRow(Cursor c) {
            Participant part = new Participant(
                    c.getString(COLUMNS_MAP.get(KEY_EMAIL)),
                    c.getString(COLUMNS_MAP.get(KEY_NAME)),
                    c.getString(COLUMNS_MAP.get(KEY_USERID)));
            part.setMessage(c.getString(COLUMNS_MAP.get(KEY_MESSAGE)));
            part.setReadOnly(c.getInt(COLUMNS_MAP.get(KEY_READONLY)) == 1);
            part.setShareTS(c.getLong(COLUMNS_MAP.get(KEY_SHARE_TS)));
            part.setAcceptTS(c.getLong(COLUMNS_MAP.get(KEY_ACCEPT_TS)));
            part.setAccepted(c.getInt(COLUMNS_MAP.get(KEY_ACCEPTED)) == 1);
            part.setDbRowid(c.getLong(COLUMNS_MAP.get(KEY_ROWID)));

            return part;
        }
    }

}
