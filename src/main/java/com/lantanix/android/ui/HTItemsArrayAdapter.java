/*
 * Adapts a list of files and folders for a list view and gives each item a string id that does not
 * depend on its position. The ids let ItemsStatePersistAbsListView implementations find the same
 * item again after the list changes. The id-to-item map is filled once in the constructor.
 * getPositionForId then scans the current adapter contents for that item.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTItemsArrayAdapter extends ArrayAdapter<HTItem> implements ItemsStatePersistAbsListView.IIdSupportedItemsAdapter {

    private Map<String, HTItem> itemsMap;

    public HTItemsArrayAdapter(Context context, int resource, List<HTItem> objects) {
        super(context, resource, objects);

        itemsMap = new HashMap<String, HTItem>();
        putItemsIntoMap(objects);
    }
        //TODO: all these hardcoded "0" and "1" is very bad thing... need to find a better way
    private static String getIdForItem(HTItem item) {
        if (item instanceof HTFile) {
            return "0" + ((HTFile)item).getFileId();
        } else if (item instanceof HTFolder) {
            return "1" + ((HTFolder)item).getFolderId();
        }
        return null;
    }

    private void putItemsIntoMap(List<HTItem> items) {
        if (items != null) {
            for (HTItem i : items) {
                // Items sharing an id, including all items whose id is null, share one map key, so
                // the later item replaces the earlier one.
                itemsMap.put(getIdForItem(i), i);
            }
        }
    }

    @Override
    public String getId(int position) {
        HTItem item = getItem(position);
        return getIdForItem(item);
    }

    @Override
    public HTItem getItemForId(String id) {
        // Only items passed to the constructor can be found here. Items added to the adapter later
        // are not in the map.
        return itemsMap.get(id);
    }

    @Override
    public int getPositionForId(String id) {
        HTItem item = getItemForId(id);
        if (item != null) {
            // Compares with equals across the current adapter contents. Returns -1 when the id is
            // unknown or the item is no longer in the adapter.
            for (int i = 0; i < getCount(); i++) {
                if (item.equals(getItem(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

}
