package com.lantanix.android.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a helper class for persisting selected items in ListViews.
 * It has to interact with ListView backward, since it needs to store
 * the list of selected items in the ListView superstate.
 * You must update the model of your data as well. You must provide a valid
 * id implementation in the adapter in order to make the items ids consistent against
 * them changing positions for example.
 * Unfortunately it's up to the developer to declare the data model to implement the
 * id - though not so hard (see {@link ItemsStatePersistAbsListView.IIdSupportedItemsAdapter}
 * 
 *
 */
public class AbsListViewItemsStateHolder {

	private final static String TAG = AbsListViewItemsStateHolder.class.getSimpleName();
	
	private String[] mCheckedItems;
	private String[] mPersistedCheckedItems;
	
	/**
	 * Wraps the list's own state so the checked item IDs travel in the same parcel; getSuperState
	 * unwraps it again.
	 */
	public Parcelable onSaveInstanceState(AbsListView lv, Parcelable superState) {
		//lv != null
		String[] checkedItems = saveCheckedItems(lv);
		//we assume that superstate is not null ( documented at View#onRestoreInstanceState(Parcelable) )
		return new SavedState(superState , checkedItems);
	}


	/**
	 * The state must be the SavedState built by onSaveInstanceState, or the cast fails. Checks are
	 * restored first, then persisted only if nothing is persisted yet, so an existing persisted
	 * set is kept.
	 */
	public void onRestoreInstanceState(AbsListView lv, Parcelable state) {
		//we assume that you provide valid parcelable here as well
		SavedState ourState = (SavedState)state;
				
		mCheckedItems = ourState.mCheckedItems;
		restoreCheckedItemsState(mCheckedItems, lv);
		if (!isStatePersisted()){
			//onRestoreInstance can be called in onCreate - that means that during onDestroy state was cleared
			// in order to keep persisted state alive we perform it here automatically
			// instead of asking user to call it by hands
			persistState();
		}
	}
	
	/**
	 * Only accepts a SavedState from onSaveInstanceState; anything else fails the cast.
	 */
	public Parcelable getSuperState(Parcelable parcelable) {
		//we assume that state is not null here
		SavedState s = (SavedState)parcelable;
		return s.getSuperState();
	}
	
	/**
	 * Store the list of IDs for selected items
	 * @return the IDs of the checked items, empty if none or the adapter is unsupported
	 */
	private String[] saveCheckedItems(AbsListView lv) {
		ListAdapter adapter = getAdapterFromListView(lv);
		// Without ID support no stable key exists, so nothing is saved rather than raw positions.
		if (adapter instanceof ItemsStatePersistAbsListView.IIdSupportedItemsAdapter) {
			ItemsStatePersistAbsListView.IIdSupportedItemsAdapter adapterIds = (ItemsStatePersistAbsListView.IIdSupportedItemsAdapter) adapter;
			SparseBooleanArray checks = lv.getCheckedItemPositions();
			List<String> checkedIds = new ArrayList<String>();
			if (checks == null) {
				return new String[0];
			}

			// Checked positions include header rows. With 2 headers, checked position 5 maps to
			// adapter item 3.
			int headersCount = 0;
			ListAdapter headerAdapter = lv.getAdapter();
			if (headerAdapter instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter header = (HeaderViewListAdapter) headerAdapter;
				// in ListActivity real items indexes are offset by the number of HeaderViews
				headersCount = header.getHeadersCount();
			}

			// An index the adapter rejects ends the loop; IDs collected before it are still
			// returned.
			try {
				int i = 0;
				for (; i < checks.size(); i++) {
					//as the item's index we use key from key-value pair. Since 'checks' array is 
					// dynamically changing this is the only good point that actually reflects 
					//what the item is considered to be checked
					int index = checks.keyAt(i);
					final boolean checked = checks.valueAt(i);
					if (checked) {
						checkedIds.add(adapterIds.getId(index - headersCount) );
					}
				}
			} catch (IndexOutOfBoundsException e) {
				// don't let it crash the app; assume it's acceptable that our list is shorter
			}
			String[] result = new String[checkedIds.size()];
			return checkedIds.toArray(result);
		} else {
			Log.w(TAG, "saveCheckedItems unsupported adapter " + adapter);
			return new String[0];
		}
	}

	private ListAdapter getAdapterFromListView(AbsListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter instanceof HeaderViewListAdapter){
			HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter)adapter;
			adapter = hvAdapter.getWrappedAdapter();
		}
		return adapter;
	}
	
	/**
	 * It's always up to a user class to update it's data
	 * with respect to restored IDs
	 * @param lv
	 */
	private void restoreCheckedItemsState(String checkedItems[], AbsListView lv) {
		ListAdapter adapter = getAdapterFromListView(lv);
		if (checkedItems != null && 
				adapter instanceof ItemsStatePersistAbsListView.IIdSupportedItemsAdapter){
			ItemsStatePersistAbsListView.IIdSupportedItemsAdapter idAdapter = (ItemsStatePersistAbsListView.IIdSupportedItemsAdapter)adapter;
			Set<Object> checkedItemsSet = new HashSet<Object>();
			for(String id : checkedItems) {
				Object item = idAdapter.getItemForId(id);
				if (item != null) {
					//if item not found then it's been removed or changed its ID. We do not store, it's lost
					checkedItemsSet.add(item);
				}
			}
			// Items are matched with HashSet equality, so the adapter's items need consistent
			// equals and hashCode. Only positions whose state differs are touched.
			for(int i = 0; i < lv.getCount(); i++) {
				Object listItem = lv.getItemAtPosition(i);
				final boolean shouldBeSelected = checkedItemsSet.contains(listItem);
				boolean isSelected = lv.isItemChecked(i);
				if (shouldBeSelected != isSelected) {
					lv.setItemChecked(i, shouldBeSelected);
				}
			}
		}
	}
	
	/**
	 * Does nothing until a restore has set mCheckedItems, so an earlier persisted set is not
	 * cleared here.
	 */
	public void persistState(){
		if(mCheckedItems != null){
			mPersistedCheckedItems = mCheckedItems;
		}
	}

	/**
	 * After this, the next onRestoreInstanceState will persist its restored IDs again.
	 */
	public void dropPersistedState(){
		mPersistedCheckedItems = null; 
	}
	
	public boolean isStatePersisted(){
		return mPersistedCheckedItems != null;
	}
	
	public void restorePersistedState(AbsListView lv){
		if(mPersistedCheckedItems != null){
			restoreCheckedItemsState(mPersistedCheckedItems, lv);
		}
	}
	
	
	private static class SavedState extends View.BaseSavedState {
		/**
		 * Reads in the same order writeToParcel writes: the count first, so the array can be sized
		 * before readStringArray fills it.
		 */
		public SavedState(Parcel source) {
			super(source);
			int items = source.readInt();
			mCheckedItems = new String[items];
			source.readStringArray(mCheckedItems);
		}

		public SavedState(Parcelable superState, String[] checkedItems) {
			super(superState);
			mCheckedItems = checkedItems;
		}

		private String[] mCheckedItems;

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// mCheckedItems is never null when built from saveCheckedItems, which returns an empty
			// array rather than null.
			final int count = mCheckedItems.length;
			dest.writeInt(count);
			dest.writeStringArray(mCheckedItems);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
