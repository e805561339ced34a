/*
 * Shows a folder's child items through ArrayAdapter, with an empty list when there is no folder or
 * no child list.
 */
package com.lantanix.android.ui.folders;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;

import java.util.Collections;

public class HTItemAdapter extends ArrayAdapter<HTItem> {

    public HTItemAdapter(Context cxt, HTFolder currentFolder) {
        // The nested conditionals pick the folder's child list only when both the folder and its
        // children are non-null.
        super(cxt, 0, currentFolder == null ? Collections.<HTItem> emptyList()
                : currentFolder.getChildren() == null ? Collections.<HTItem> emptyList()
                        : currentFolder.getChildren());
    }

    public void updateContents(HTFolder updatedContents) {
    }

}
