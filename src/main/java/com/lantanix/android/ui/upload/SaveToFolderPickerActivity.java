/*
 * Lets the user browse workspace folders and pick one to save received files into, then returns
 * that choice to the caller. Each opened folder becomes a SaveToFolderPickerFragment pushed on the
 * fragment back stack, and Save reads the folder id from whichever fragment is currently
 * displayed. Save is enabled only while the network is available and the current folder listing
 * has finished loading. The loading callbacks and network changes all go through
 * onNetworkConnectionChanged, which recomputes that state. On Save, the launching intent's extras
 * are returned with the folder id, batch id and password added; Cancel returns RESULT_CANCELED.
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
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.folders.NewOrRenameItemDialog;
import com.lantanix.android.ui.send.WorkspacePickerActivity;
import com.lantanix.android.util.OnLoadingListener;

import org.jetbrains.annotations.NotNull;

/**
 * Activity allowing navigation through the file hierarchy. From this activity user can choose a folder to save
 * a file(s) after receiving it. This activity returns folder chosen by the user
 * in a {@link android.content.Intent} wrapped in an extra with {@link #FOLDER_ID} key.
 */
public class SaveToFolderPickerActivity extends WorkspacePickerActivity implements View.OnClickListener,
                                                                                   OnLoadingListener {

    //region Fields
    /**
     * Request code for this picker
     */
    public static final int REQUEST_SAVE_TO_FOLDER_PICKER = 34952;

    private Menu menu;
	/**
	 * True between onLoadingFinished and the next onLoadingStarted; it starts false so Save stays
	 * disabled until the first listing arrives.
	 */
	private boolean loadFinished = false;
    private Button negativeButton;
    private Button positiveButton;

    //endregion

    //region Action Bar

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setButtonText, which dereferences positiveButton assigned here; it also
        // computes the initial enabled state of Save.
        initBottomBar();
        setButtonText();
    }

    private void setButtonText() {
        positiveButton.setText(R.string.save_to_folder_btn_save);
    }


    /**
     * Inflates the picker menu holding the new-folder item that onMenuItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_move_folder_picker, menu);
        this.menu = menu;
        return true;
    }

    /**
     * The new-folder item opens the create dialog for the current folder; every item, handled or
     * not, is still passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_folder:
                showCreateFolderDialog();
                break;

            default:
                break;

        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Shows the bottom bar, wires both buttons to onClick and sets the initial Save state; since
     * loadFinished is still false here, Save starts disabled whatever the network state.
     */
    private void initBottomBar() {
        View bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);

        negativeButton = (Button) bottomBar.findViewById(R.id.negative_button);
        attachListeners(negativeButton);
        positiveButton = (Button) bottomBar.findViewById(R.id.positive_button);
        attachListeners(positiveButton);

        onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
    }

    /**
     * Tolerates a missing button: a null lookup result is simply left without a listener.
     */
    private void attachListeners(final Button button) {
        if (button != null) {
            button.setOnClickListener(this);
        }
    }
    //endregion

    //region WorkspacePickerActivity implementation

    @Override
    protected void initFragment(Fragment currentFragment) {
        // Shows the first level with no folder set on the fragment; its breadcrumb is the activity
        // title, and the transaction goes on the back stack like every later folder.
        SaveToFolderPickerFragment saveToFolderPickerFragment = SaveToFolderPickerFragment.newInstance(null);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, saveToFolderPickerFragment, SaveToFolderPickerFragment.TAG)
                   .setBreadCrumbTitle(R.string.save_to_folder_activity_title).addToBackStack(null).commit();
    }

    /**
     * Opens a child folder: a fresh fragment is given the folder, the current fragment is detached
     * and replaced, and the transaction is pushed with the folder name as breadcrumb so Back
     * returns to the parent with the reverse slide animations.
     */
    @Override
    public void requestOpenFolder(@NotNull HTFolder directory) {
        SaveToFolderPickerFragment newFragment = SaveToFolderPickerFragment.newInstance(null);
        Fragment oldFragment = getCurrentlyDisplayedFragment();
        newFragment.setHTFolder(directory);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_left,R.anim.slide_out_left, // enter, exit (for previous fragment)
                R.anim.slide_in_right, R.anim.slide_out_right) // popEnter, popExit
                   .detach(oldFragment)
                   .replace(R.id.container, newFragment)
                   .setBreadCrumbTitle(directory.getName())
                   .addToBackStack(null);
        // The back stack entry id returned by commit is stored on the new fragment through
        // setBackStackId.
        int backStackId = transaction.commit();
        newFragment.setBackStackId(backStackId);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.negative_button:
                negativeFinish();
                break;
            case R.id.positive_button:
                // Save combines three sources: the folder of the fragment on top of the stack, the
                // batch id from the launching intent, and getPassword.
                returnResults(getFolderID(), getBatchID(), getPassword());
                break;
            default:
                }
    }

    /**
     * Starts from the launching intent's extras, so whatever the caller passed comes back along
     * with the chosen folder, batch id and password under this class's keys.
     */
    private void returnResults(final long folderID, final String batchID, final String batchPassword) {
        Intent data = new Intent();
        Bundle extras = getIntent().getExtras();
        extras.putLong(FOLDER_ID, folderID);
        extras.putString(BATCH_ID, batchID);
        extras.putString(BATCH_PASSWD, batchPassword);
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Asks the displayed fragment for its folder id; with no fragment shown, for example, the
     * caller receives -666, the value of UploadActivity.EMPTY_FOLDER.
     */
    private long getFolderID() {
        // This is returned when no fragment is displayed.
        long folderId = UploadActivity.EMPTY_FOLDER;
        SaveToFolderPickerFragment fragment = (SaveToFolderPickerFragment) getCurrentlyDisplayedFragment();
        if (fragment != null) {
            folderId = fragment.getFolderID();
        }
        return folderId;
    }

    @Override
    public void notifyCountItem(int count) {
       //in this picker we don't use item count in title bar
    }

    /**
     * Cancel returns no data intent.
     */
    private void negativeFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows a dialog enabling the user to provide data necessary to create a new folder.
     */
    private void showCreateFolderDialog() {
        // The new folder is created under the folder currently displayed, found with the same
        // lookup Save uses.
        NewOrRenameItemDialog newFolderDialog = NewOrRenameItemDialog.createNewFolderDialog(getFolderID(), true);
        newFolderDialog.show(getFragmentManager(), NewOrRenameItemDialog.class.getSimpleName());
    }

    //endregion

    //region Constants & Statics
    /**
     * Key used to put/get folder_id in/from an intent bundle
     */
    public static final String FOLDER_ID = "com.lantanix.android.ui.upload.SaveToFolderPickerActivity.FOLDER_ID";
    /**
     * Result and intent extra keys; FILES_IN_BATCH_NUM lacks the package prefix that the other
     * keys carry.
     */
    public static final String BATCH_ID = "com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_ID";
    public static final String FILES_IN_BATCH_NUM = "FILES_IN_BATCH_NUMBER";
    public static final String BATCH_PASSWD = "com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_PASSWD";
    public static final String BATCH_FILE_PHYSICAL_FILE_IDS =
            "com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_FILE_PHYSICAL_FILE_IDS";

    /**
     * Passed back unchanged from the launching intent; null if the caller did not set it.
     */
    private String getBatchID() {
        return getIntent().getStringExtra(BATCH_ID);
    }

    private String getPassword() {
        return "";
    }

    //endregion
	
	@Override
    public void onNetworkConnectionChanged(final boolean netAvailable) {
        super.onNetworkConnectionChanged(netAvailable);
        // Save needs both a connection and a finished listing: online but still loading gives true
        // && false, so the button stays disabled.
        positiveButton.setEnabled(netAvailable && loadFinished);
    }

    @Override
    public void onLoadingFinished() {
        loadFinished = true;
        onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
    }

    @Override
    public void onLoadingStarted() {
        loadFinished = false;
        onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
    }
}
