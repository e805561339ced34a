/*
 * Adapts a folder's children into list rows, each with an icon, a name and a subtitle. The
 * subtitle is built by Util from format strings and a date pattern read from resources with the
 * device locale. Whether a row is enabled depends on the item type and, for folders, on the share
 * type, through three flags that all start true. Rows are reused through a tag-held ItemHolder, so
 * every bind resets each view's content and enabled state.
 */
package com.lantanix.android.ui.send;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.HTItemsArrayAdapter;
import com.lantanix.android.util.HTItemIcons;
import com.lantanix.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkspacePickerContentsAdapter extends HTItemsArrayAdapter {

    /*
     * These flags control which kinds of HTItem are shown as enabled.
     */
    private boolean mFilesEnabled               =  true;
    private boolean mOwnedFoldersEnabled        =  true;
    private boolean mNonOwnedFoldersEnabled     =  true;

    private final int mDisabledIconAlpha;

    /**
     * Folder whose children back the adapter; null when none was given.
     */
    private HTFolder parent;

    private final Activity activity;

    /*
     * Required to format date strings in the list view according to the device's
     * locale and a general format string read from a resource file
     */
    private final String folderSubtitleStringFormat;
    private final String fileSubtitleStringFormat;
    private final SimpleDateFormat modifiedDateFormat;

    public WorkspacePickerContentsAdapter(@NotNull Activity activity, @Nullable HTFolder folder) {
        // A null folder or a folder with null children yields an empty list, not an error.
        super(activity, 0, folder == null ? Collections.<HTItem>emptyList() :
                folder.getChildren() == null ? Collections.<HTItem>emptyList() : folder.getChildren());
        mDisabledIconAlpha = 50;
        parent = folder;
        this.activity = activity;

        // Fetch the parameters and formats needed to convert to subtitle strings
        final Locale locale = this.activity.getResources().getConfiguration().locale;
        folderSubtitleStringFormat = this.activity.getResources().getString(R.string.folders_subtitle_text_format);
        fileSubtitleStringFormat = this.activity.getResources().getString(R.string.files_subtitle_text_format);
        // Dates are formatted with a pattern from resources in the device locale.
        modifiedDateFormat = new SimpleDateFormat(this.activity.getResources().getString(R.string.date_time_condensed_format), locale);
    }

    protected HTFolder getParent(){
        return parent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
        HTItem item = getItem(position);

        // Inflate a new row if none can be reused
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attach false gives the row the parent's layout params
            // without adding it.
            row = inflater.inflate(R.layout.folder_view_row, parent, false);

            holder = new ItemHolder();
            holder.iconView = (ImageView) row.findViewById(R.id.thumb_icon);
            holder.nameText = (TextView) row.findViewById(R.id.name_text);
            holder.subtitleText = (TextView) row.findViewById(R.id.subtitle_text);
            // The holder is tagged on the row so a recycled row skips the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        // A recycled row may carry another item's state, so both branches set it explicitly.
        if(isEnabled(position)){
            holder.setEnabled(true);
        } else {
            holder.setEnabled(false);
        }

        holder.iconView.setImageResource(HTItemIcons.getIconResource(item));
        holder.nameText.setText(item.getName());

        // The subtitle format depends on the item type
        String subtitleText = "";
        if (item instanceof HTFile) {
            subtitleText = Util.getFileMetadataFormattedString(item, fileSubtitleStringFormat, modifiedDateFormat);
        } else if (item instanceof HTFolder) {
            subtitleText = Util.getFolderMetadataFormattedString(item, folderSubtitleStringFormat, modifiedDateFormat);
        }
        holder.subtitleText.setText(subtitleText);

        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;

        HTItem item = getItem(position);

        // Resort to item-specific properties to determine enabled state
        if (item instanceof HTFile) {
            enabled = mFilesEnabled;
        } else if (item instanceof HTFolder) {
            // Only the two share types shown consult a flag; every other share type stays enabled.
            switch (((HTFolder) item).getShareType()) {
                case SHARED_BY_OTHER_OWNER:
                    enabled = mNonOwnedFoldersEnabled;
                    break;
                case OWNED_SHARED:
                    enabled = mOwnedFoldersEnabled;
                    break;
                default:
                    enabled = true;
                    break;
            }
        } else {
            // Any item that is neither a file nor a folder is always enabled.
            enabled = true;
        }

        return enabled;
    }

    public void setFilesEnabled(boolean isEnabled) {
        mFilesEnabled = isEnabled;
    }

    public void setNonOwnedFoldersEnabled(boolean nonOwnedFoldersEnabled) {
        mNonOwnedFoldersEnabled = nonOwnedFoldersEnabled;
    }

    public void setOwnedSharedFoldersEnabled(boolean enabled) {
        mOwnedFoldersEnabled = enabled;
    }

    private class ItemHolder {
        ImageView iconView;
        TextView nameText;
        TextView subtitleText;

        /**
         * Each view is null-checked, so a layout without one of them is tolerated.
         */
        public void setEnabled(boolean isEnabled){
            if(iconView != null) {
                iconView.setEnabled(isEnabled);
            }
            if(nameText != null) {
                nameText.setEnabled(isEnabled);
            }
            if(subtitleText != null) {
                subtitleText.setEnabled(isEnabled);
            }
        }
    }
}
