/*
 * Runs the upload flow: pick local files, pick a destination folder, then start one upload per
 * file and finish. onCreate reads the folder id and file paths from the intent, then lets saved
 * state override them. onResume picks a mode unless a picker result has already arrived: a folder
 * id above EMPTY_FOLDER opens the device file picker, files without a folder open
 * UploadFolderPicker, and otherwise UploadFragment is shown. onActivityResult merges each picker's
 * result into the folder id and file list, calls startUpload once both are known, and finishes on
 * cancel.
 */
package com.lantanix.android.ui.upload;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.picker.device.DevicePicker;
import com.lantanix.android.util.SimpleAlertDialog;
import com.lantanix.android.util.UriUtils;
import com.lantanix.android.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadActivity extends HTActivity {

    //region Private Constants
    private static final String TAG = UploadActivity.class.getSimpleName();
    /**
     * Pause in milliseconds between consecutive upload starts in startUpload.
     */
    private static final int UPLOAD_DELAY = 200;
    //endregion

    //region Constants
    public static final int EMPTY_FOLDER = -666;
    /**
     * Key for the folder id in intent extras and saved state; UploadFolderPicker also returns its
     * result under this key.
     */
    public static final String FOLDER_ID = "folder_id";
    private static final long ROOT_FOLDER_ID = 0L;

    public static final String FILES_TO_UPLOAD = "files_to_upload";
    //endregion

    //region Static Methods
    public static Intent getLaunchIntent() {
        // Launches with no folder, so the activity starts in a mode that still needs one.
        return UploadActivity.getLaunchIntent(EMPTY_FOLDER);
    }

    public static Intent getLaunchIntent(final long folderID) {
        Intent intent = new Intent(HTApplication.getAppContext(), UploadActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance in the task instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(FOLDER_ID, folderID);
        return intent;
    }

    /**
     * Maps files to their absolute paths, keeping their order.
     */
    private ArrayList<String> transformToFilePathList(ArrayList<File> filesToUpload) {
        ArrayList<String> filePathList = new ArrayList<String>();
        for(File file : filesToUpload) {
            filePathList.add(file.getAbsolutePath());
        }
        return filePathList;
    }
    //endregion

    //region Private Fields
    private long folderID;
    /**
     * Paths or URI strings of the files to upload; null until supplied by the intent, saved state
     * or the device picker.
     */
    private ArrayList<String> filesToUpload;
    /**
     * Set only after a folder is chosen in UploadFolderPicker, so startUpload then opens that
     * folder.
     */
    private boolean goToFolder;
    /**
     * Once any picker result arrives this stays true, which keeps onResume from relaunching a
     * picker when the activity resumes behind it.
     */
    private boolean isStartedForResult;
    //endregion

    //region Activity Life Cycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is read first and saved state second, so restored values win after
        // recreation.
        getDataFromIntent(getIntent());
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startProperMode();
    }
    //endregion

    //region Initialization
    private void restoreState(final Bundle savedInstanceState) {
        // Only keys that were saved overwrite the intent values, because onSaveInstanceState omits
        // an empty folder id and an empty file list.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(FOLDER_ID)) {
            this.folderID = savedInstanceState.getLong(FOLDER_ID);
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey(FILES_TO_UPLOAD)) {
            restoreFilesFromPaths(savedInstanceState);
        }
    }

    private void restoreFilesFromPaths(final Bundle savedInstanceState) {
        this.filesToUpload = savedInstanceState.getStringArrayList(FILES_TO_UPLOAD);
    }

    private void getDataFromIntent(final Intent data) {
        this.folderID = data.getLongExtra(FOLDER_ID, EMPTY_FOLDER);
        if (data.hasExtra(FILES_TO_UPLOAD)) {
            this.filesToUpload = data.getStringArrayListExtra(FILES_TO_UPLOAD);
        }
    }

    /**
     * Launched with getLaunchIntent(42), 42 > -666 opens the file picker; launched with file paths
     * and no folder id, the folder picker opens; with neither, the default screen is shown.
     */
    private void startProperMode() {
        if (!isStartedForResult) {
            goToFolder = false;

            if (folderID > EMPTY_FOLDER) {
                startFilePicker();
            } else if (filesToUpload != null) {
                startFolderPicker();
            } else {
                initDefaultMode();
            }
        }
    }

    private void initDefaultMode() {
        initActionBar();
        setContentView(R.layout.activity_upload);
        initFragment();
    }

    private void initFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new UploadFragment());
        transaction.commit();
    }
    //endregion

    //region ActivityResult
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Set before the result branches so that the onResume that follows does not start a picker
        // again.
        isStartedForResult = true;
        if (resultCode == RESULT_OK) {
            // Folder chosen: the file list must already be known; goToFolder makes startUpload
            // open that folder afterwards.
            if (requestCode == UploadFolderPicker.REQUEST_WORKSPACE_PICKER) {
                folderID = UploadFolderPicker.getIDFromIntent(data);
                if (validCurrentId()) {
                    goToFolder = true;
                    startUpload();
                }
            } else {
                // Any other request code is treated as a device picker result.
                AnalyticsManager.getInstance().trackEvent("store/flowlocalfiles");
                List<String> files = DevicePicker.getPickedFileFromActivityResult(this,
                        requestCode,
                        resultCode, data);
                if (files != null) {
                    saveFilesToUpload(files);
                    traceSelectedFiles(files);
                    // A folder given at launch uploads at once; otherwise the user is asked for a
                    // destination first.
                    if (validCurrentId()) {
                        startUpload();
                    } else {
                        startFolderPicker();
                    }
                }
            }
        } else {
            // Any non-OK result from either picker finishes the activity.
            if (returnToPreviousScreen(resultCode)) {
                // it indicates, that user ends pick files activity
                finish();
            }
        }
    }

    /**
     * Counts the files that Util classifies as image, video or media and reports that total; two
     * such files plus one that is not report Number 2.
     */
    private void traceSelectedFiles(List<String> files) {
        int mediaCounter = 0;
        for (String filePath : files) {
            File file = new File(filePath);
            if (Util.isImage(file) || Util.isVideo(file) || Util.isMedia(file)) {
                mediaCounter++;
            }
        }
        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Number", mediaCounter);
        AnalyticsManager.getInstance().trackEvent("store/selectedmedia", contextData);
    }

    private boolean validCurrentId() {
        return folderID != EMPTY_FOLDER;
    }

    private void saveFilesToUpload(List<String> files) {
        filesToUpload = new ArrayList<String>(files);
    }

    private boolean returnToPreviousScreen(final int resultCode) {
        return resultCode != RESULT_OK;
    }
    //endregion

    //region UI Methods
    private void initActionBar() {
        updateActionBarTitle(getString(R.string.upload_activity_title));
    }
    //endregion

    //region Public methods
    public void startFilePicker() {
        DevicePicker.launchPicker(this, DevicePicker.Action.UPLOAD);
    }

    public void startFolderPicker() {
        Intent intent = new Intent(this, UploadFolderPicker.class);
        startActivityForResult(intent, UploadFolderPicker.REQUEST_WORKSPACE_PICKER);
    }
    //endregion

    //region Startup Methods
    private void startUpload() {
        // Upload starts run on a background thread while the main thread navigates and finishes at
        // once.
        Thread thread = new Thread() {

            public void run() {

                boolean showDialog = false;

                // Nothing is started without a non-empty list and a folder id other than
                // EMPTY_FOLDER.
                if (filesToUpload != null && filesToUpload.size() > 0 && folderID != EMPTY_FOLDER) {
                    for (String filePath : filesToUpload) {
                        File file = new File(filePath);
                        String filename = file.getName();
                        // For URI strings, the filename is generated from the parsed URI instead
                        // of being taken from the File name.
                        if (UriUtils.isUri(filePath)) {
                            filename = UriUtils.generateFilename(UploadActivity.this, Uri.parse(filePath));
                        }
                        // Zero-length files are skipped and reported once, in a dialog shown after
                        // the loop.
                        if (file.length() > 0) {
                            UploadService.startUpload(filename, folderID, filePath);
                        } else {
                            showDialog = true;
                        }
                            // short pause between consecutive upload starts
                            try {
                                // Runs after every file, skipped ones included; five files add
                                // about a second of pauses.
                                Thread.sleep(UPLOAD_DELAY);
                            } catch (InterruptedException ignore) {
                            }
                        }

                    if (showDialog) {
                        displayEmptyFileDialog();
                    }
                }
            }
        };

        thread.start();

        // Only the folder-picker path opens FoldersActivity on the chosen folder; in every case
        // this activity then finishes without waiting for the thread.
        if (goToFolder) {
            goToSelectedFolder(folderID);
        }
        finish();
    }

    private void displayEmptyFileDialog() {
        // Called from the background thread, possibly after finish has run, hence the
        // state-loss-tolerant show.
        SimpleAlertDialog.newInstance(getString(R.string.error_default_title),
                getString(R.string.empty_file_dialog_upload_msg),
                android.R.string.ok,
                false).showInForegroundAllowingStateLoss();
    }

    private void goToSelectedFolder(final long folderID) {
        Intent intent = new Intent(this, FoldersActivity.class);
        // The folder goes in the start_with_folder extra; the flags reuse an existing folders
        // screen in the task.
        intent.putExtra("start_with_folder", folderID);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    //endregion

    //region Save Instance State
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only real values are saved, so restoreState's key checks can tell saved data from
        // nothing saved.
        if (this.folderID != EMPTY_FOLDER) {
            outState.putLong(FOLDER_ID, this.folderID);
        }
        if (filesToUpload != null && !filesToUpload.isEmpty()) {
            outState.putStringArrayList(FILES_TO_UPLOAD, filesToUpload);
        }
        super.onSaveInstanceState(outState);
    }
    //endregion
}
