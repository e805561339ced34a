/*
 * Stores folder metadata in a SQLite table and converts rows to and from HTFolder objects. Reads
 * go through getHTFolderFromCursorRow, which finds columns by their COLUMNS_MAP positions, so
 * those queries must request ALL_COLUMNS in that order. Writes go through getValues.
 * updateHTFolder compares only the trigger columns before writing, inserts rows that are missing,
 * and on request reconciles a folder's stored children against its in-memory list. Writes that
 * change rows call HTItemDBHelper.setUpdated, which only marks the shared observable as changed;
 * observers hear nothing until something calls notifyUpdates. Child folder listings follow the
 * sort settings held in HTItemDBHelper.
 */
package com.lantanix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.UnsetNullContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTFolderDBHelper{

	private static final String TAG = HTFolderDBHelper.class.getSimpleName();
	
	public static final String TABLE_NAME = "ht_folders",
							   FILENAME_INDEX_NAME = "name_idx",
							   UPDATED_ON_INDEX_NAME = "updated_on_idx",
							   PARENT_FOLDER_ID_INDEX_NAME = "parent_folder_idx",
							   KEY_FOLDER_ID = "folderid",
							   KEY_PARENT_FOLDER_ID = "parent",
							   KEY_NAME = "name",
							   KEY_CREATED_ON = "created",
							   KEY_UPDATED_ON = "updated",
							   KEY_LAST_SYNCED = "lastsynced",
							   KEY_SIZE = "size",
							   KEY_CURRENT_REVISION = "cur_revision",
							   KEY_STORAGE_QUOTA = "quota",
							   KEY_SHARE_TYPE = "type",
							   KEY_LAST_UPDATED_PARTICIPANTS_TS = "updated_participants",
							   KEY_CAN_SHARE = "can_share",
							   KEY_CAN_DELETE = "can_delete",
							   KEY_CAN_WRITE = "can_write",
							   KEY_REQUIRES_LOGIN = "requires_login"; 
	
    /**
     * The order of this array sets the cursor index of each column for every query that passes it,
     * and COLUMNS_MAP is built from that order.
     */
    public static final String[] ALL_COLUMNS = new String[]{
    	KEY_FOLDER_ID,
    	KEY_NAME,
    	KEY_PARENT_FOLDER_ID,
    	KEY_CREATED_ON,
    	KEY_UPDATED_ON,
    	KEY_LAST_SYNCED,
    	KEY_SIZE,
    	KEY_CURRENT_REVISION,
    	KEY_STORAGE_QUOTA,
    	KEY_SHARE_TYPE,
    	KEY_LAST_UPDATED_PARTICIPANTS_TS,
    	KEY_CAN_SHARE,
    	KEY_CAN_DELETE,
    	KEY_CAN_WRITE,
    	KEY_REQUIRES_LOGIN
    };
    
    /**
     * Maps each column name to its index in ALL_COLUMNS, e.g. KEY_PARENT_FOLDER_ID to 2. It is
     * only valid for cursors queried with ALL_COLUMNS.
     */
    public static final Map<String, Integer> COLUMNS_MAP = new HashMap<String, Integer>(){
		private static final long serialVersionUID = -1616766774213300612L;
		{
			for( int i = 0; i < ALL_COLUMNS.length; ++i ){
				put(ALL_COLUMNS[i], i);
			}
		}
	};
	  
	/**
	 * These are the only columns updateHTFolder fetches to decide whether a stored row must be
	 * rewritten. The map below gives their cursor indices for that query, e.g. KEY_SIZE to 4.
	 */
	public static final String[] UPDATE_TRIGGER_COLUMNS = new String[]{
			  KEY_CURRENT_REVISION,
			  KEY_PARENT_FOLDER_ID,
			  KEY_CAN_SHARE,
			  KEY_LAST_SYNCED,
			  KEY_SIZE,
			  KEY_LAST_UPDATED_PARTICIPANTS_TS
		  };
    
    public static final Map<String, Integer> UPDATE_TRIGGER_COLUMNS_MAP = new HashMap<String, Integer>(){
		private static final long serialVersionUID = -5972705857626047859L;
	{
		for( int i = 0; i < UPDATE_TRIGGER_COLUMNS.length; ++i ){
			put(UPDATE_TRIGGER_COLUMNS[i], i);
		}
	}};

	public static void create(SQLiteDatabase db) {
		// Dropping first means calling create always discards any existing folder rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + 
				"(" +
				KEY_FOLDER_ID + " INTEGER PRIMARY KEY," + 
				KEY_NAME + " TEXT COLLATE NOCASE," +
				KEY_PARENT_FOLDER_ID + " INTEGER," +
				KEY_CREATED_ON + " INTEGER," +
				KEY_UPDATED_ON + " INTEGER," +
				KEY_LAST_SYNCED + " INTEGER," +
				KEY_SIZE + " INTEGER," +
				KEY_CURRENT_REVISION + " INTEGER," +
				KEY_STORAGE_QUOTA + " INTEGER," +
				KEY_SHARE_TYPE + " INTEGER," +
				KEY_LAST_UPDATED_PARTICIPANTS_TS + " INTEGER," +
				KEY_CAN_SHARE + " INTEGER," +
				KEY_CAN_DELETE + " INTEGER," +
				KEY_CAN_WRITE + " INTEGER," +
				KEY_REQUIRES_LOGIN + " INTEGER" +
				")";
		
		db.execSQL(CREATE_TABLE);
		
		String CREATE_INDEX = "CREATE INDEX " + PARENT_FOLDER_ID_INDEX_NAME + " ON " + TABLE_NAME + 
				"(" + KEY_PARENT_FOLDER_ID + ");";
		
		db.execSQL(CREATE_INDEX);
		
		String CREATE_NAME_INDEX = "CREATE INDEX " + FILENAME_INDEX_NAME + " ON " + TABLE_NAME + 
				"(" + KEY_NAME + " COLLATE NOCASE);";
		
		db.execSQL(CREATE_NAME_INDEX);
		
		String CREATE_UPDATED_ON_INDEX = "CREATE INDEX " + UPDATED_ON_INDEX_NAME + " ON " + TABLE_NAME + 
				"(" + KEY_UPDATED_ON + ");";
		db.execSQL(CREATE_UPDATED_ON_INDEX);
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//simply drop the tables and recreate if the schema changes
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		create(db);
	}
	
	/**
	 * Inserts with every column forced, so a lastSynced of -1 is stored as is. Participants are
	 * written even when the insert fails, in which case db.insert returns -1. A successful insert
	 * only marks the observable as changed.
	 */
	public static void addHTFolder( HTFolder folder ){
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

		long rowid = db.insert(TABLE_NAME, null, getValues(folder, true));
		
		if( folder.getParticipants() != null ){
			SRTShareDBHelper.ParticipantsTable.updateFolderParticipants(folder);
		}
		
		//a row was added. set status for notification to be sent
		if( rowid != -1 ){
			HTItemDBHelper.setUpdated();
		}
	}
	
	public static HTFolder getHTFolder(long folderId){
		return getHTFolder(folderId, false);
	}
	
	/**
	 * Returns null when no row has this id; the early return skips child inflation, so the null is
	 * never dereferenced. With doInflateChildren, the children are folders, then uploading files,
	 * then files, as gathered by getHTItemsByParent.
	 */
	public static HTFolder getHTFolder(long folderId, boolean doInflateChildren){

		HTFolder out = null;

		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_FOLDER_ID + " = ?", new String[]{String.valueOf(folderId)}, null, null, null);

		try{

			if( cursor.getCount() == 0 ){
				return out;
			}
			
			cursor.moveToFirst();
			out = getHTFolderFromCursorRow(cursor);
			
		}
		finally{
			cursor.close();
		}

		if( doInflateChildren == true ){
			out.setChildren(getHTItemsByParent(folderId));
		}

		return out;
	}

	/**
	 * Each group keeps the order its own helper returns. Folders come first, sorted by
	 * getSQLOrderByString, then uploading files, then files.
	 */
	public static List<HTItem> getHTItemsByParent(long parentId){
		List<HTItem> children = new ArrayList<HTItem>();

		children.addAll(getHTFoldersByParent(parentId));

		List<HTFile> childHTFiles = HTFileDBHelper.getHTFilesByParent(parentId);
		List<HTUploadingFile> childHTUploadingFiles = HTUploadingFileDBHelper.getHTUploadingFilesByParent(parentId);

		children.addAll(childHTUploadingFiles);
		children.addAll(childHTFiles);
		return children;
	}

	public static List<HTFolder> getHTFoldersByParent(long parentId){

		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, KEY_PARENT_FOLDER_ID + "=?", 
				new String[]{String.valueOf(parentId)}, null, null, getSQLOrderByString());

		List<HTFolder> out;

		try{

			out = new ArrayList<HTFolder>(cursor.getCount());

			if( cursor.getCount() == 0 ){
				return out;
			}

			while( cursor.moveToNext() ){
				out.add(getHTFolderFromCursorRow(cursor));
			}

		}
		finally{
			cursor.close();
		}

		return out;
	}

	/**
	 * Returns a mutable list. updateHTFolder removes ids from it and deletes whatever remains.
	 */
	public static List<Long> getHTFolderIdsByParent(long parentId){

		SQLiteDatabase db = DBManager.getDBManager().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_FOLDER_ID}, KEY_PARENT_FOLDER_ID + "=?", 
				new String[]{String.valueOf(parentId)}, null, null, getSQLOrderByString());

		List<Long> out;

		try{

			out = new ArrayList<Long>(cursor.getCount());

			if( cursor.getCount() == 0 ){
				return out;
			}

			while( cursor.moveToNext() ){
				long folderId = cursor.getLong(0);
				out.add(folderId);
			}

		}
		finally{
			cursor.close();
		}

		return out;
	}

	public static void inflateHTFolderParticipants(HTFolder folder){
		List<SRTShare.Participant> participants = SRTShareDBHelper.ParticipantsTable.getParticipants(folder);
		folder.setParticipants(participants);
	}

	/**
	 * Counts rows by fetching the whole table into a cursor.
	 */
	public static int getRowCount(){
		Cursor c = DBManager.getDBManager().getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns the number of rows touched. It is 1 for an insert when the folder is absent, plus 1
	 * for each trigger-column change, plus child updates and deletions. A change to a non-trigger
	 * column alone, such as name, leaves the stored row as it is. Updates use getValues without
	 * forcing, so a lastSynced or participants timestamp of -1 keeps the stored value.
	 */
	public static int updateHTFolder(HTFolder folder, boolean doUpdateChildren){
		int rows = 0;

		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

		Cursor cursor = db.query(TABLE_NAME, UPDATE_TRIGGER_COLUMNS, KEY_FOLDER_ID + " = ?", 
				new String[]{String.valueOf(folder.getFolderId())}, null, null, null);

		try{

			cursor.moveToFirst();
			if( cursor.getCount() == 0 ){
				cursor.close();
				addHTFolder(folder);
				++rows;
			}
			else if( cursorRowNeedsUpdate(cursor, folder) == true ){
				rows += db.update(TABLE_NAME, getValues(folder, false), KEY_FOLDER_ID + " = ?",
						new String[]{String.valueOf(folder.getFolderId())});
			}
		}
		finally{
			cursor.close();
		}

		// The old child ids are read before any child is written. Every listed child is removed
		// from them, and the leftovers are deleted. Example: stored files {1,2,3} and listed files
		// {1,3} mean file 2 is deleted and rows grows by one. Children that are neither HTFile nor
		// HTFolder are neither updated nor deleted here.
		if( doUpdateChildren == true && folder.getChildren() != null ){
			List<Long> oldChildFiles = HTFileDBHelper.getHTFileIdsByParent(folder.getFolderId());
			List<Long> oldChildFolders = getHTFolderIdsByParent(folder.getFolderId());
			for( HTItem child : folder.getChildren() ){
				if( child instanceof HTFile ){
					HTFile childFile = (HTFile)child;
					// Boxing to Long makes this call List.remove(Object). A plain long would
					// select remove(int index) and remove the wrong element.
					oldChildFiles.remove(Long.valueOf(childFile.getFileId()));
					rows += HTFileDBHelper.updateHTFile(childFile);
				}
				else if( child instanceof HTFolder ){
					HTFolder childFolder = (HTFolder)child;
					oldChildFolders.remove(Long.valueOf(childFolder.getFolderId()));
					// Recursing with the same flag reconciles the whole subtree.
					rows += updateHTFolder(childFolder, doUpdateChildren);
				}
			}
			
			for( Long fileId : oldChildFiles ){
				HTFileDBHelper.deleteHTFile(fileId);
				++rows;
			}
			
			for( Long folderId : oldChildFolders ){
				deleteHTFolder(folderId);
				++rows;
			}
		}

		// Participant writes happen whenever the list is non-null, and they are not counted in
		// rows.
		if( folder.getParticipants() != null ){
			SRTShareDBHelper.ParticipantsTable.updateFolderParticipants(folder);
		}

		if( rows > 0 ){
			HTItemDBHelper.setUpdated();
		}

		return rows;
	}

	/**
	 * Deletion cascades. deleteHTFoldersByParent calls back into this method for each subfolder,
	 * so the whole subtree's folders, files and participants are removed. Only the top row's
	 * deletion is checked before marking the observable as changed.
	 */
	public static void deleteHTFolder( long folderId ){
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

		int rows = db.delete(TABLE_NAME, KEY_FOLDER_ID + " = ?", new String[]{String.valueOf(folderId)});

		if( rows > 0 ){
			HTItemDBHelper.setUpdated();
		}

		deleteHTFoldersByParent(folderId);
		HTFileDBHelper.deleteHTFilesByParent(folderId);
		SRTShareDBHelper.ParticipantsTable.deleteParticipantsByParentFolder(folderId);
	}

	public static void deleteHTFoldersByParent(long parentFolderId){
		SQLiteDatabase db = DBManager.getDBManager().getWritableDatabase();

		// Only the ids are needed, because each child is removed through deleteHTFolder.
		Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_FOLDER_ID}, KEY_PARENT_FOLDER_ID + "=?", new String[]{String.valueOf(parentFolderId)}, 
				null, null, null);

		try{

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				
				long folderId = cursor.getLong(0);
				deleteHTFolder(folderId);
				SRTShareDBHelper.ParticipantsTable.deleteParticipantsByParentFolder(folderId);
				
				cursor.moveToNext();
			}

		}finally{
			cursor.close();
		}
	}
	
	/**
	 * forceAddAllColumns is true for inserts. For updates, lastSynced and the participants
	 * timestamp are left out when they are -1, so the stored values survive.
	 */
	private static ContentValues getValues(HTFolder folder, boolean forceAddAllColumns){

		UnsetNullContentValues values = new UnsetNullContentValues(15);
		values.put(KEY_FOLDER_ID, Long.valueOf(folder.getFolderId()));
		values.put(KEY_NAME, folder.getName());
		values.put(KEY_PARENT_FOLDER_ID, Long.valueOf(folder.getParentFolderId()));
		values.put(KEY_CREATED_ON, Long.valueOf(folder.getCreatedOn()));
		values.put(KEY_UPDATED_ON, Long.valueOf(folder.getUpdatedOn()));
		values.put(KEY_SIZE, Long.valueOf(folder.getSize()));
		values.put(KEY_CURRENT_REVISION, Long.valueOf(folder.getCurrentRevision()));
		values.put(KEY_STORAGE_QUOTA, Long.valueOf(folder.getStorageQuota()));
		// The share type is stored as its enum ordinal, so reordering ShareType constants
		// reinterprets rows that are already stored.
		values.put(KEY_SHARE_TYPE, Integer.valueOf(folder.getShareType().ordinal()));
		
		HTFolder.Permissions permissions = folder.getPermissions();
		// One column carries both values: 1 when sharing is allowed, otherwise cannotShareCode.
		// For example, a denial code of 3 is stored as 3 and reads back as canShare false with
		// code 3. A denial code of 1 would read back as shareable.
		values.put(KEY_CAN_SHARE, 	Integer.valueOf(permissions.canShare ? 1 : permissions.cannotShareCode));
		values.put(KEY_CAN_DELETE, 	Boolean.valueOf(permissions.canDelete));
		values.put(KEY_CAN_WRITE, 	Boolean.valueOf(permissions.canWrite));
		values.put(KEY_REQUIRES_LOGIN,	Boolean.valueOf(permissions.requiresLogin));
		
		if( forceAddAllColumns || folder.getLastSynced() != -1 ){
			values.put(KEY_LAST_SYNCED, Long.valueOf(folder.getLastSynced()));
		}
		
		if( forceAddAllColumns || folder.getLastUpdatedParticipantsTS() != -1 ){
			values.put(KEY_LAST_UPDATED_PARTICIPANTS_TS, Long.valueOf(folder.getLastUpdatedParticipantsTS()));
		}

		return values.getContentValues();
	}
	
	/**
	 * The cursor must already be positioned on a row from a query that requested ALL_COLUMNS.
	 */
	private static HTFolder getHTFolderFromCursorRow(Cursor c){
		long id = c.getLong(COLUMNS_MAP.get(KEY_FOLDER_ID));
		HTFolder folder = new HTFolder(id);
		folder.setName(c.getString(COLUMNS_MAP.get(KEY_NAME)));
		folder.setParentFolderId(c.getLong(COLUMNS_MAP.get(KEY_PARENT_FOLDER_ID)));
		folder.setCreatedOn(c.getLong(COLUMNS_MAP.get(KEY_CREATED_ON)));
		folder.setUpdatedOn(c.getLong(COLUMNS_MAP.get(KEY_UPDATED_ON)));
		folder.setLastSynced(c.getLong(COLUMNS_MAP.get(KEY_LAST_SYNCED)));
		folder.setSize(c.getLong(COLUMNS_MAP.get(KEY_SIZE)));
		folder.setCurrentRevision(c.getLong(COLUMNS_MAP.get(KEY_CURRENT_REVISION)));
		folder.setStorageQuota(c.getLong(COLUMNS_MAP.get(KEY_STORAGE_QUOTA)));
		
		int shareType = c.getInt(COLUMNS_MAP.get(KEY_SHARE_TYPE));
		// An ordinal outside ShareType's range throws ArrayIndexOutOfBoundsException here.
		folder.setShareType(HTFolder.ShareType.values()[shareType]);
		
		folder.setLastUpdatedParticipantsTS(c.getLong(COLUMNS_MAP.get(KEY_LAST_UPDATED_PARTICIPANTS_TS)));
		
		HTFolder.Permissions permissions = new HTFolder.Permissions();
		int canShare = c.getInt(COLUMNS_MAP.get(KEY_CAN_SHARE));
		permissions.canShare = (canShare == 1);
		if( permissions.canShare == false ){
			permissions.cannotShareCode = canShare;
		}
		permissions.canDelete = c.getInt(COLUMNS_MAP.get(KEY_CAN_DELETE)) == 1;
		permissions.canWrite = c.getInt(COLUMNS_MAP.get(KEY_CAN_WRITE)) == 1;
		permissions.requiresLogin = c.getInt(COLUMNS_MAP.get(KEY_REQUIRES_LOGIN)) == 1;
		folder.setPermissions(permissions);
		
		return folder;
	}
	
	/**
	 * The cursor must be positioned on a row queried with UPDATE_TRIGGER_COLUMNS. The checks run
	 * in order and the first difference returns true, e.g. stored size 100 against folder size
	 * 120. A change in cannotShareCode alone does not count, because only the boolean form of
	 * can_share is compared. A value of -1 for lastSynced or the participants timestamp skips that
	 * check.
	 */
	public static boolean cursorRowNeedsUpdate(Cursor c, HTFolder folder){
		
		long cursorRevision = c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_CURRENT_REVISION));
		if( cursorRevision != folder.getCurrentRevision() ){
			return true;
		}
		
		long cursorParent = c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_PARENT_FOLDER_ID));
		if( cursorParent != folder.getParentFolderId() ){
			return true;
		}
		
		long cursorSize = c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_SIZE));
		if( cursorSize != folder.getSize() ){
			return true;
		}
		
		boolean cursorCanShare = 1L == c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_CAN_SHARE));
		if( cursorCanShare != folder.getPermissions().canShare ){
			return true;
		}
		
		if( folder.getLastSynced() != -1 ){
			long cursorLastSynced = c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_LAST_SYNCED));
			if( cursorLastSynced != folder.getLastSynced() ){
				return true;
			}
		}
		
		if( folder.getLastUpdatedParticipantsTS() != -1 ){
			long cursorLastUpdatedParticipants = c.getLong(UPDATE_TRIGGER_COLUMNS_MAP.get(KEY_LAST_UPDATED_PARTICIPANTS_TS));
			if( cursorLastUpdatedParticipants != folder.getLastUpdatedParticipantsTS() ){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Picks the sort column from the shared sort type, with EXTENSION falling back to name for
	 * folders, then appends the direction. For example, DATE with DESC gives "updated DESC".
	 */
	public static String getSQLOrderByString(){
		String output = KEY_NAME;
		switch( HTItemDBHelper.getSortType() ){
		case NAME:
			output = KEY_NAME;
			break;
		case EXTENSION:
			//have name sort for folders for now
			output= KEY_NAME;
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

		switch( HTItemDBHelper.getSortDir() ){
		case ASC:
			output += " ASC";
			break;
		case DESC:
			output += " DESC";
			break;
		default:
			break;
		}
		
		return output;
	}

}
