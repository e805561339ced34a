/*
 * Narrows the base picker adapter so that a row is selectable only if the base adapter allows it,
 * its folder id is not blacklisted, and, when writableOnly is set, the folder grants write
 * permission.
 */
package com.lantanix.android.ui.folders.picker;

import android.app.Activity;

import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.send.WorkspacePickerContentsAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MovePickerContentsAdapter extends WorkspacePickerContentsAdapter {

    private boolean writableOnly;
    private long[] blacklist;

    public MovePickerContentsAdapter(@NotNull Activity context, @Nullable HTFolder folder, boolean writableOnly, long[] blacklistedFolderIds) {
        super(context, folder);
        this.writableOnly = writableOnly;
        this.blacklist = blacklistedFolderIds;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row instead of treating every row
        // as selectable.
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        // get the base WorkspacePickerContentsAdapter.isEnabled result
        boolean baseEnabled = super.isEnabled(pos);
        if (baseEnabled) {
            // The cast assumes every row the base adapter enables is a folder.
            HTFolder theItem = (HTFolder) getItem(pos);
            // Linear scan: with blacklist {5, 9}, a row with id 9 returns false.
            for (int i = 0; i < blacklist.length; i++) {
                if (theItem.getFolderId() == blacklist[i]) {
                    return false;
                }
            }
            if (writableOnly) {
                return theItem.getPermissions().canWrite;
            }
            return true;
        }

        return baseEnabled;
    }
}
