/*
 * Builds button-style activity toasts whose button opens the folders screen at a chosen folder,
 * and carries them across activity recreation. createGoToFolderToast puts the folder id in a
 * bundle handed to the click wrapper, and the listener from createOnClickWrapper reads that id
 * back and starts the folders launch intent with it. saveState belongs in the activity's state
 * saving and restoreState in its recreation, where a wrapper is supplied again under the same tag
 * so restored toasts get a click handler.
 */
package com.lantanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Wrappers;
import com.lantanix.android.R;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.util.Log;

public class SuperToastHelper {
    private static final String TAG = SuperToastHelper.class.getName();
    public static void saveState(Bundle outState) {
        SuperActivityToast.onSaveState(outState);
    }

    public static void restoreState(Bundle savedInstanceState, Activity activity) {
        Wrappers wrappers = new Wrappers();
        // The tag is the activity's class name, the same tag createGoToFolderToast gives its
        // wrapper, so the restored wrapper matches the one used at creation.
        OnClickWrapper onClickWrapper = createOnClickWrapper(activity, activity.getClass().getName());
        wrappers.add(onClickWrapper);
        SuperActivityToast.onRestoreState(savedInstanceState, activity, wrappers);
    }

    public static SuperActivityToast createGoToFolderToast(final Activity activity, final long destFolderId,
    String message) {
        SuperActivityToast sat = new SuperActivityToast(activity,
                SuperToast.Type.BUTTON);
        sat.setDuration(SuperToast.Duration.LONG);
        sat.setText(message);

        Bundle bundle = new Bundle();
        // This key must equal the one read in the click listener; with a different key getLong
        // would return 0 there.
        bundle.putLong("FOLDER_ID", destFolderId);
        OnClickWrapper onClickWrapper = createOnClickWrapper(activity, activity.getClass().getName());
        sat.setOnClickWrapper(onClickWrapper, bundle);
        
        sat.setButtonIcon(R.drawable.toast_go_there_selector, activity.getString(R.string.go_there));
        return sat;
    }

    public static OnClickWrapper createOnClickWrapper(final Activity activity, String wrapperTag) {
        OnClickWrapper onClickWrapper = new OnClickWrapper(wrapperTag,
                new SuperToast.OnClickListener() {

                    @Override
                    public void onClick(View view,
                            Parcelable parcelable) {
                        // The cast relies on the parcelable being the Bundle passed to
                        // setOnClickWrapper together with this wrapper.
                        Bundle bundle = (Bundle) parcelable;
                        long folderId = bundle.getLong("FOLDER_ID");
                        Log.d(TAG, "onClicked Toast: FolderID: " + folderId);
                        Intent intent = FoldersActivity.getLaunchIntent();
                        intent.putExtra("start_with_folder", folderId);
                        // Starts from the activity captured when the wrapper was built, not from
                        // the view that was clicked.
                        activity.startActivity(intent);
                    }
                });
        return onClickWrapper;
    }
}
