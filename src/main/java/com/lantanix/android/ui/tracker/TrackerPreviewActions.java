/*
 * Opens a tracker file in FileViewActivity and records a view event, but only when a network
 * connection is present. Without one, the call does nothing.
 */
package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.Intent;

import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.ui.folders.FileViewActivity;

import java.util.HashMap;
import java.util.Map;

public class TrackerPreviewActions {
    public static void openFile(Context context, SRTBatch.File file) {
        if (NetworkStateHolder.hasNetworkConnection()) {
            Intent intent = new Intent(context, FileViewActivity.class);
            // The file id goes into both the srtfile_id and phys_file_id extras, and the size
            // string also serves as the metadata extra.
            intent.putExtra("srtfile_id",    file.getId());
            intent.putExtra("filename",      file.getName());
            intent.putExtra("phys_file_id",  file.getId());
            intent.putExtra("file_metadata", file.getSizeString());

            context.startActivity(intent);

            Map<String,Object> contextData = new HashMap<String, Object>();
            contextData.put("File Size", file.getSizeString());
            AnalyticsManager.getInstance().trackEvent("view/file", contextData);
        }
    }
}
