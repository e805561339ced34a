/*
 * Lets the user browse workspace folders and pick the destination for an upload, then returns it
 * to UploadActivity. Each opened folder is an UploadFolderPickerFragment added on top of the back
 * stack, and Upload reads the folder id from the fragment currently displayed. The menu's
 * item-count entry is restyled as a new-folder button. The result carries only the folder id under
 * UploadActivity.FOLDER_ID, which getIDFromIntent reads back with EMPTY_FOLDER as the default.
 */
package com.lantanix.android.ui.upload;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.folders.NewOrRenameItemDialog;
import com.lantanix.android.ui.send.WorkspacePickerActivity;

import org.jetbrains.annotations.NotNull;

public class UploadFolderPicker extends WorkspacePickerActivity implements View.OnClickListener {

    private Menu menu;
    private Button negativeButton;
    private Button positiveButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initBottomBar assigns positiveButton, so it must run before setButtonText.
        initBottomBar();
        setButtonText();
    }

    private void setButtonText() {
        positiveButton.setText(R.string.upload);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The approve action is removed, and setUpCountTitle restyles the count item as a
        // new-folder button.
        inflater.inflate(R.menu.menu_file_picker, menu);
        menu.removeItem(R.id.action_approve);
        this.menu = menu;
        setUpCountTitle(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            // The count item acts as the new-folder button, so selecting it opens the
            // create-folder dialog.
            case R.id.item_count:
                showCreateFolderDialog();
                break;

            default:
                break;

        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void initBottomBar() {
        findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);

        negativeButton = (Button) findViewById(R.id.negative_button);
        attachListeners(negativeButton);
        positiveButton = (Button) findViewById(R.id.positive_button);
        // Upload's enabled state follows network availability through NetworkStateHolder; unlike
        // the save picker, it does not wait for loading to finish.
        NetworkStateHolder.enableViewOnNetworkAvailable(positiveButton);
        attachListeners(positiveButton);
    }

    private void attachListeners(final Button button) {
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    //region Public methods
    @Override
    protected void initFragment(Fragment currentFragment) {
        // The root level starts with no folder set; its breadcrumb is the picker title.
        UploadFolderPickerFragment uploadPickerFragment = UploadFolderPickerFragment.newInstance(null);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, uploadPickerFragment, UploadFolderPickerFragment.TAG)
                .setBreadCrumbTitle(R.string.upload_picker_folder_title).addToBackStack(null).commit();
    }

    /**
     * Same navigation as the save picker, except the old fragment is detached and the new one is
     * added rather than replacing the container.
     */
    @Override
    public void requestOpenFolder(@NotNull final HTFolder directory) {

        UploadFolderPickerFragment newFragment = UploadFolderPickerFragment.newInstance(null);
        Fragment oldFragment = getCurrentlyDisplayedFragment();
        newFragment.setHTFolder(directory);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left, // enter, exit (for previous fragment)
                R.anim.slide_in_right, R.anim.slide_out_right) // popEnter, popExit
                .detach(oldFragment)
                .add(R.id.container, newFragment)
                .setBreadCrumbTitle(directory.getName())
                .addToBackStack(null);
        int backStackId = transaction.commit();
        newFragment.setBackStackId(backStackId);
    }
    //endregion

    //region Click Events
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.negative_button:
                negativeFinish();
                break;
            case R.id.positive_button:
                // Upload returns the folder of the fragment on top, or EMPTY_FOLDER if none is
                // shown; UploadActivity's validCurrentId then rejects that value.
                returnResults(getFolderID());
                break;
            default:
        }
    }

    private void returnResults(final long folderID) {
        // Uses a fresh Bundle, so unlike the save picker none of the launching intent's extras
        // come back.
        AnalyticsManager.getInstance().trackEvent("EVENT_STORE_PRESS");
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putLong(UploadActivity.FOLDER_ID, folderID);
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        finish();
    }

    private long getFolderID() {
        long folderId = UploadActivity.EMPTY_FOLDER;
        UploadFolderPickerFragment fragment = (UploadFolderPickerFragment) getCurrentlyDisplayedFragment();
        if (fragment != null) {
            folderId = fragment.getFolderID();
        }
        return folderId;
    }
    //endregion

    //region Bundle count
    @Override
    public void notifyCountItem(int count) {
        // The count is ignored; the call only reapplies the new-folder styling.
        setUpCountTitle(menu);
    }

    private void setUpCountTitle(Menu menu) {
        // The menu is null until onCreateOptionsMenu runs, so earlier count notifications do
        // nothing.
        if (menu != null) {
            MenuItem plustButton = menu.findItem(R.id.item_count);
            plustButton.setVisible(true);
            plustButton.setIcon(R.drawable.icon_plus_dark_gray);
            plustButton.setTitle(R.string.action_new_folder);
            plustButton.setEnabled(true);
        }
    }
    //endregion

    private void negativeFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    //region Static Methods
    public static long getIDFromIntent(final Intent data) {
        // Returns EMPTY_FOLDER when the extra is missing.
        return data.getLongExtra(UploadActivity.FOLDER_ID, UploadActivity.EMPTY_FOLDER);
    }

    private void showCreateFolderDialog() {
        // Creates the new folder inside the currently displayed folder.
        NewOrRenameItemDialog newFolderDialog = NewOrRenameItemDialog.createNewFolderDialog(getFolderID(), true);
        newFolderDialog.show(getFragmentManager(), NewOrRenameItemDialog.class.getSimpleName());
    }
    //endregion
}
