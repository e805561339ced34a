package com.lantanix.android.ui;

/**
 * The nested adapter interface gives items string ids, so checked items can be matched even when
 * their positions change.
 */
public interface ItemsStatePersistAbsListView {
    public void persistState();
    public void restorePersistedState();
    public void setAllItemsUnchecked();
    public void dropPersistedState();
    public boolean isStatePersisted();

    public interface IIdSupportedItemsAdapter {
        // should return unique ID which represents an object
        public String getId(int position);
        // should return position of an object in adapter, which has provided ID
        public int getPositionForId(String id);
        //should return object with provided ID
        public Object getItemForId(String id);
    }
}
