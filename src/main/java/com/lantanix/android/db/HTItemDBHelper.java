/*
 * Creates and upgrades the file, folder and uploading-file tables together, and holds the shared
 * sort settings plus a change observable for them. Writers call setUpdated to mark a change.
 * Observers are told only when notifyUpdates runs, because Observable.notifyObservers does nothing
 * unless the changed flag is set.
 */
package com.lantanix.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Observable;
import java.util.Observer;

public class HTItemDBHelper {
	
	public static enum SortType{
		NAME,
		EXTENSION,
		DATE,
		SIZE;
		
		/**
		 * Name and extension default to ascending, while date and size default to descending.
		 */
		public SortDir getDefaultDir(){
			SortDir result;
			
			switch( this ){
			case NAME:
				result = SortDir.ASC;
				break;
			case EXTENSION:
				result = SortDir.ASC;
				break;
			case DATE:
				result = SortDir.DESC;
				break;
			case SIZE:
				result = SortDir.DESC;
				break;
			default:
				result = SortDir.ASC;
				break;	
			}
			
			return result;
		}
	}
	
	public static enum SortDir{
		ASC,
		DESC;
		
		public boolean isAsc(){
			return this == ASC;
		}
	}
	
	private static SortType sortType = SortType.NAME;
	private static SortDir sortDir = SortDir.ASC;
	
	@SuppressWarnings("unused")
	private static final String TAG = HTItemDBHelper.class.getSimpleName();

	private static HTItemObservable dataChangeObservable = new HTItemObservable();
	/**
	 * Overriding the protected setChanged inside this package lets setUpdated call it.
	 */
	private static class HTItemObservable extends Observable{
		@Override
		protected void setChanged(){
			super.setChanged();
		}
	}
	
	public static void create(SQLiteDatabase db) {
		HTFileDBHelper.create(db);
		HTFolderDBHelper.create(db);
		HTUploadingFileDBHelper.create(db);
	}
	
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		HTFileDBHelper.upgrade(db, oldVersion, newVersion);
		HTFolderDBHelper.upgrade(db, oldVersion, newVersion);
		HTUploadingFileDBHelper.upgrade(db, oldVersion, newVersion);
		// The sort is reset without notifying observers.
		sortType = SortType.NAME;
		sortDir = SortDir.ASC;
	}
	
	public static void addObserver(Observer observer){
		dataChangeObservable.addObserver(observer);
	}
	
	public static void deleteObserver(Observer observer){
		dataChangeObservable.deleteObserver(observer);
	}
	
	public static void setUpdated(){
		dataChangeObservable.setChanged();
	}
	
	public static void notifyUpdates(){
		dataChangeObservable.notifyObservers();
	}
	
	/**
	 * When the sort actually changes, it marks the observable as changed and notifies at once, so
	 * observers reload in the new order. Setting the same sort again does nothing.
	 */
	public static void setSort(SortType sortType, SortDir sortDir){
		if( HTItemDBHelper.sortType != sortType || HTItemDBHelper.sortDir != sortDir ){
			HTItemDBHelper.sortType = sortType;
			HTItemDBHelper.sortDir = sortDir;
			setUpdated();
			notifyUpdates();
		}
	}
	
	public static void setSort(SortType sortType ){
		setSort(sortType, sortType.getDefaultDir());
	}
	
	public static SortType getSortType(){
		return sortType;
	}
	
	public static SortDir getSortDir(){
		return sortDir;
	}
	
}
