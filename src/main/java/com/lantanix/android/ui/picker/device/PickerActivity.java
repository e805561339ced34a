package com.lantanix.android.ui.picker.device;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantanix.android.R;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.util.DeviceContentUtil;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.SimpleAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This will help to do the same thing as default android picker but will keep
 * single line for going into a folder thus user are still on one window even
 * select items inside a folder
 */
public class PickerActivity extends HTActivity implements
        FragmentManager.OnBackStackChangedListener, FilePickerHandler.ActivityActionHandler,
        SimpleAlertDialog.AlertDialogCallback {
    /** The TAG */
    private static final String TAG = PickerActivity.class.getSimpleName();

    public static final int REQUEST_DEVICE_PICKER = 1638;

    private static final String PICKED_FILES = "picked_files";
    private static final String PICKED_FILE_NAME = "picked_file_name";

    /**
     * Key for the saved state bundle. Changing its text stops lists saved under the old key from
     * being restored.
     */
    private static final String FILTERED_LIST = "filtred_list";
    private ArrayList<String> filteredResults;
    private Menu menu;
    private boolean isEnableApprove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picker_layout);
        setTitle(R.string.picker_title);

        getFragmentManager().addOnBackStackChangedListener(this);
        restoreFilteredResults(savedInstanceState);
        // After recreation the fragment manager restores the folder fragment itself. A starting
        // fragment is added only when the container is empty.
        Fragment currentFragment = getCurrentlyDisplayedFragment();
        if (currentFragment == null) {
            initFragment(currentFragment);
        }
    }

    private void restoreFilteredResults(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            filteredResults = savedInstanceState.getStringArrayList(FILTERED_LIST);
        }
    }

    // =========================================================================
    // PickerActivity Methods
    // =========================================================================
    @Override
    public void onUpButtonPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_file_picker, menu);
        this.menu = menu;
        setUpApproveButton(menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected void initFragment(Fragment currentFragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Create a new fragment to display folder contents
        Fragment fragment = new PickerViewFragment();
        ((PickerViewFragment) fragment).setHTFolder(DeviceContentUtil.STARTING_PATH);
        ft.add(R.id.folder_content, fragment);
        ft.setBreadCrumbTitle(getTitle());
        // The starting folder is on the back stack too. Popping it leaves depth 0, and
        // onBackStackChanged then finishes the activity.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setUpApproveButton(Menu menu) {
        if (menu != null) {
            MenuItem mItem = menu.findItem(R.id.action_approve);
            if (mItem != null) {
                mItem.setEnabled(isEnableApprove);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pick_external:
                Log.i(TAG, "externalPickerDone");
                DevicePicker.launchExternalPicker(this);
                break;
            case R.id.action_approve:
                // Only PickerViewFragment instances are ever added to this container, so the cast
                // holds.
                returnResults(((PickerViewFragment) getCurrentlyDisplayedFragment())
                        .getPickedFiles());
                break;
            default:
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the system picker launched through the menu. A cancelled result, or
        // a null path list, keeps the activity open.
        if (resultCode == RESULT_OK) { // Work for both internal and external picker result
            List<String> pickedFiles = DevicePicker.getPickedFileFromActivityResult(this,
                                requestCode, resultCode, data);
            if (pickedFiles != null) {
                returnResults(new ArrayList<String>(pickedFiles));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull final Bundle outState) {
        saveFilteredResult(outState);
        super.onSaveInstanceState(outState);
    }

    private void saveFilteredResult(Bundle outState) {
        if (filteredResults != null) {
            outState.putStringArrayList(FILTERED_LIST, filteredResults);
        }
    }

    /**
     * Keeps only files whose length is above zero. If any file was dropped, the dialog is shown
     * and confirming it returns the kept files. Example: with 3 picked and 1 empty, confirming
     * returns the other 2.
     */
    protected void returnResults(List<File> list) {
        filteredResults = new ArrayList<String>();
        for (File file : list) {
            if (file.length() > 0) {
                filteredResults.add(file.getAbsolutePath());
            }
        }
        if (filteredResults.size() != list.size()) {
            showEmptyFileDialog();
        } else {
            returnIntentResults(filteredResults);
        }
    }

    protected void returnResults(ArrayList<String> list) {
        // check empty file or not
        boolean showEmptyFialog = false;
        for (String path : list) {
            File file = new File(path);
            // File.length is 0 for a missing file as well as an empty one, so either case shows
            // the dialog instead of returning.
            if (file.length() <= 0) {
                showEmptyFialog = true;
            }
        }
        if (showEmptyFialog) {
            showEmptyFileDialog();
        } else {
            returnIntentResults(list);
        }
    }

    private void showEmptyFileDialog() {
        SimpleAlertDialog.newInstance(getString(R.string.error_default_title),
                getEmptyFileDialogMessage(getIntent().getExtras()), android.R.string.ok, false).show(
                getFragmentManager(), TAG);
    }

    private String getEmptyFileDialogMessage(Bundle bundle) {
        String message;
        // The action comes from the launching intent's extras, where DevicePicker.launchPicker
        // stores it under KEY_ACTION.
        DevicePicker.Action selectedAction = (DevicePicker.Action) bundle.getSerializable(DevicePicker.KEY_ACTION);
        switch (selectedAction) {
            case SEND:
                message = getString(R.string.empty_file_dialog_send_msg);
                break;
            case UPLOAD:
            default:
                message = getString(R.string.empty_file_dialog_upload_msg);
                break;
        }
        return message;
    }

    protected void returnIntentResults(ArrayList<String> list) {
        // An empty list sets no result and leaves the activity open.
        if (list.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(PICKED_FILES, list);
            // If single file is chosen
            intent.putExtra(PICKED_FILE_NAME, new File(list.get(0)).getName());

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    // =========================================================================
    // FragmentManager.OnBackStackChangedListener Methods
    // =========================================================================
    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int backStackDepth = fm.getBackStackEntryCount();

        // Depth 0 means the starting folder itself was popped.
        if (backStackDepth == 0) {
            // Backed up to the top, close
            finish();
        } else {
            FragmentManager.BackStackEntry destinationEntry = getFragmentManager()
                    .getBackStackEntryAt(backStackDepth - 1);

            // Update the title
            updateActionBarTitle(destinationEntry.getBreadCrumbTitle());
            // Show the up button always
            enableUpButton(true);
            showActionBarLogo(false);
        }
    }

    // =========================================================================
    // CallBack Methods
    // =========================================================================

    /**
     * Get the current fragment
     *
     * @return the fragment shown in the folder content container
     */
    public Fragment getCurrentlyDisplayedFragment() {
        return getFragmentManager().findFragmentById(R.id.folder_content);
    }

    @Override
    public void requestOpenFolder(File clickedFolder) {
        PickerViewFragment fragmentToOpen = new PickerViewFragment();
        fragmentToOpen.setHTFolder(clickedFolder.getPath());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);

        Fragment currentFragment = getCurrentlyDisplayedFragment();
        // Detaching rather than removing keeps the parent folder's fragment, so popping the back
        // stack reattaches it with its selection and list state.
        ft.detach(currentFragment);
        ft.add(R.id.folder_content, fragmentToOpen);
        ft.setBreadCrumbTitle(clickedFolder.getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void notifyCountItem(int count) {
        // Approve is enabled only when at least one file is selected. The menu can still be null
        // before onCreateOptionsMenu; that method applies the stored flag once the menu exists.
        isEnableApprove = count > 0;
        setUpApproveButton(menu);
    }

    public static List<String> getFileListFromResultIntent(Intent intent){
        return intent.getStringArrayListExtra(PICKED_FILES);
    }

    @Override
    public void onCancel() {
        // Do nothing. Let user to choose another file or press OK.
    }

    @Override
    public void onConfirm() {
        // Confirming the empty-file dialog returns the list kept by the last filtering. If that
        // list is empty, nothing is returned.
        returnIntentResults(filteredResults);
    }
}
