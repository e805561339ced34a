/*
 * Lets the user pick a destination folder for a move and returns the picked folder id to the
 * caller. The launch intent carries a parent folder id, the ids of the folders being moved, file
 * ids and a shared-folder flag. onCreate copies these into one arguments bundle that every
 * MovePickerFragment it creates shares. Opening a folder stacks a new fragment on the fragment
 * back stack, and popping the last entry cancels and finishes. The approve button's requested
 * state is kept in a field and combined with network availability whenever it is reapplied.
 */
package com.lantanix.android.ui.folders.picker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.ui.folders.NewOrRenameItemDialog;
import com.lantanix.android.ui.send.WorkspacePickerFragment;
import com.lantanix.android.util.Log;

import org.jetbrains.annotations.NotNull;

public class MovePickerActivity extends HTActivity implements FragmentManager.OnBackStackChangedListener, MovePickerFragment.ActionHandler {

    public final static String EXTRA_TARGET_FOLDER_IDS = "target_folderids";
    public final static String EXTRA_TARGET_FILE_IDS = "target_file_ids";
    /**
     * Result extra key; the chosen folder id is stored under it boxed as a Long.
     */
    public final static String PICKED_FOLDER = "com.lantanix.android.ui.folders.picker.MovePickerActivity.PICKED_FOLDER";
    public final static String EXTRA_IS_MOVING_SHARED_FOLDER = "is_moving_shared_folder";
    public final static String EXTRA_PARENT_FOLDER_ID = "parent_folderid";

    private static final String TAG = MovePickerActivity.class.getSimpleName();
    private static final int CONTAINER = R.id.container;

    public static final int REQUEST_WORKSPACE_PICKER = 39321;
    private long[] targetFolderIds;
    /**
     * Stays -1 when the launch intent has no parent folder extra.
     */
    private long parentFolderId = -1;
    /**
     * Built in onCreate and reused by requestOpenFolder, so every level of navigation gets the
     * same exclusions and shared-folder rule.
     */
    private Bundle fragmentArgs;
    private Menu menu;
    /**
     * Last state requested through toggleApproveButton, remembered so menu creation and
     * connectivity changes can reapply it.
     */
    private boolean isApproveButtonEnabled = true;

    /**
     * Generates intent which can be used to launch MovePickerActivity
     *
     * @param parentFolderId - parent folder id to display first
     * @param folderIdsToExclude - array of folder ids to exclude from being displayed
     *
     * @return intent
     */
    public static Intent getLaunchIntent(long parentFolderId, long[] folderIdsToExclude,
            long[] fileIds, boolean isMovingSharedFolder) {
        Intent intent = new Intent(HTApplication.getAppContext(), MovePickerActivity.class);
        // With CLEAR_TOP, an instance already in the task is reused and the activities above it
        // are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_PARENT_FOLDER_ID, parentFolderId);
        // The moved folders double as the exclusion list, so they cannot be picked as their own
        // destination.
        intent.putExtra(EXTRA_TARGET_FOLDER_IDS, folderIdsToExclude);
        intent.putExtra(EXTRA_TARGET_FILE_IDS, fileIds);
        intent.putExtra(EXTRA_IS_MOVING_SHARED_FOLDER, isMovingSharedFolder);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_activity);

        getFragmentManager().addOnBackStackChangedListener(this);

        parentFolderId = getIntent().getLongExtra(EXTRA_PARENT_FOLDER_ID, -1);
        targetFolderIds = getIntent().getLongArrayExtra(EXTRA_TARGET_FOLDER_IDS);
        long[] fileIds = getIntent().getLongArrayExtra(EXTRA_TARGET_FILE_IDS);

        // Must run after targetFolderIds is read, because the folders-only title counts that
        // array.
        setTitleForSelectedItems(fileIds);

        fragmentArgs = new Bundle(3);
        fragmentArgs.putLong(EXTRA_PARENT_FOLDER_ID, parentFolderId);
        fragmentArgs.putLongArray(EXTRA_TARGET_FOLDER_IDS, targetFolderIds);
        fragmentArgs.putBoolean(EXTRA_IS_MOVING_SHARED_FOLDER,
                getIntent().getBooleanExtra(EXTRA_IS_MOVING_SHARED_FOLDER, false));

        Fragment currentFragment = getCurrentlyDisplayedFragment();
        // After recreation the fragment manager restores the existing stack, so only a fresh
        // launch adds the root fragment; adding it again would stack a duplicate.
        if (currentFragment == null) {
            currentFragment = MovePickerFragment.newInstance(fragmentArgs);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The root entry is on the back stack with the activity title as its breadcrumb, so
            // popping it drops the depth to 0 and onBackStackChanged finishes the activity.
            ft.add(CONTAINER, currentFragment, WorkspacePickerFragment.TAG).setBreadCrumbTitle(
                    getTitle()).addToBackStack(null).commit();
        }
        initBottomBar();
    }

    private void setTitleForSelectedItems(long[] fileIds) {
        int quantity;
        // if fileIds is present then we are moving files or mix of files and folders
        if (fileIds != null && fileIds.length > 0) {
            quantity = fileIds.length;
            setTitle(getResources().getQuantityString(R.plurals.move_file_title, quantity));
        } // otherwise we are moving just folders
        else {
            quantity = targetFolderIds.length;
            setTitle(getResources().getQuantityString(R.plurals.move_folders_title, quantity));
        }
    }

    private void initBottomBar() {
        View bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);
        Button negativeButton = (Button) bottomBar.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        Button positiveButton = (Button) bottomBar.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View i_button) {
                // Returns the id of the folder shown by the fragment currently in the container;
                // the cast expects that fragment to be a MovePickerFragment.
                returnResults(((MovePickerFragment) getCurrentlyDisplayedFragment())
                        .getPickedFolder());
            }
        });
        positiveButton.setText(R.string.move_here_button);
    }

    @Override
    public void onUpButtonPressed() {
        // Popping the root entry ends the activity through onBackStackChanged.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_move_folder_picker, menu);
        this.menu = menu;
        // Reapplies the stored state, because the fragment may have requested a state before the
        // menu existed.
        toggleApproveButton(isApproveButtonEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_folder:
                showCreateFolderDialog();
                break;
            default:
                break;
        }
        // The superclass still receives every item, including new_folder.
        return super.onMenuItemSelected(featureId, item);
    }

    private void returnResults(long folderId) {
        Intent res = new Intent();
        Bundle extras = new Bundle();
        // The long is autoboxed to a Long for putSerializable.
        extras.putSerializable(PICKED_FOLDER, folderId);
        res.putExtras(extras);
        setResult(RESULT_OK, res);
        finish();
        // finish() does not stop execution, so the log line still runs.
        Log.d(TAG, "Returned folder: " + folderId);
    }

    @Override
    public void onBackStackChanged() {
        // when the backstack changes, update the ActionBar title since the user can backpress
        // through our activity
        FragmentManager fm = getFragmentManager();
        int backStackDepth = fm.getBackStackEntryCount();
        // TODO: check if back stack could be cleaned by rotating
        if (backStackDepth == 0) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            final FragmentManager.BackStackEntry destinationEntry = getFragmentManager()
                    .getBackStackEntryAt(backStackDepth - 1);
            // The top entry's breadcrumb is the activity title for the root and the folder name
            // for any opened folder.
            updateActionBarTitle(destinationEntry.getBreadCrumbTitle());
            enableUpButton(true);
            showActionBarLogo(false);
        }
    }

    @Override
    public void requestOpenFolder(@NotNull HTFolder directory) {
        MovePickerFragment fragmentToOpen = MovePickerFragment.newInstance(fragmentArgs);
        Fragment displayedFragment = getCurrentlyDisplayedFragment();
        // Set before the fragment is added, so its onCreateView opens this folder instead of
        // falling back to a placeholder id.
        fragmentToOpen.setHTFolder(directory);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detaching instead of removing keeps the previous fragment in the manager, so popping
        // this entry reverses the transaction and reattaches it with the pop animations.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right,
                R.anim.slide_out_right)
                .detach(displayedFragment)
                .add(CONTAINER, fragmentToOpen)
                .setBreadCrumbTitle(directory.getName())
                .addToBackStack(null);
        // commit() returns the back stack entry id, which the new fragment keeps and saves in its
        // state.
        int bsid = ft.commit();
        fragmentToOpen.setBackStackId(bsid);
    }

    @Override
    public void toggleApproveButton(boolean isEnabled) {
        this.isApproveButtonEnabled = isEnabled;
        Button approveButton = (Button) findViewById(R.id.positive_button);
        if (approveButton != null) {
            // The button is enabled only when the fragment allows it and a network connection
            // exists; a null lookup before layout is skipped.
            approveButton.setEnabled(isEnabled && NetworkStateHolder.hasNetworkConnection());
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean i_networkAvailable) {
        toggleApproveButton(isApproveButtonEnabled);
    }

    private Fragment getCurrentlyDisplayedFragment() {
        return getFragmentManager().findFragmentById(CONTAINER);
    }

    private void showCreateFolderDialog() {
        // The new folder is created inside the folder shown by the top fragment.
        NewOrRenameItemDialog dialog = NewOrRenameItemDialog
                .createNewFolderDialog(
                        ((MovePickerFragment) getCurrentlyDisplayedFragment()).getPickedFolder(),
                        true);
        dialog.show(getFragmentManager(), NewOrRenameItemDialog.class.getSimpleName());
    }
}
