/*
 * Hosts a stack of folder fragments in one container, pushing a new WorkspacePickerFragment onto
 * the fragment back stack for each opened folder. The fragments call back through ActionHandler to
 * open folders and report the selected count, which enables or disables the approve menu item.
 * Choosing approve reads the picked ids and name from the displayed fragment and finishes with
 * RESULT_OK. Popping the last back stack entry finishes with RESULT_CANCELED instead.
 */
package com.lantanix.android.ui.send;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WorkspacePickerActivity extends HTActivity implements FragmentManager.OnBackStackChangedListener,
        WorkspacePickerFragment.ActionHandler {

    private static final String TAG = WorkspacePickerActivity.class.getSimpleName();
    private static final int CONTAINER = R.id.container;
    /**
     * Request code for callers; this class itself never reads it.
     */
    public static final int REQUEST_WORKSPACE_PICKER = 39321;
    /**
     * Keys under which returnResults stores the id list and the file name in the result extras.
     */
    public static final String PICKED_WORKSPACE_FILES = "com.lantanix.android.ui.send.WorkspacePickerActivity.PICKED_WORKSPACE_FILES";
    public static final String PICKED_WORKSPACE_FILE_NAME = "com.lantanix.android.ui.send.WorkspacePickerActivity.PICKED_WORKSPACE_FILE_NAME";
    private Menu menu;

    public static Intent getLaunchIntent() {
        Intent launchIntent = new Intent(HTApplication.getAppContext(), WorkspacePickerActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and removes the activities
        // above it in the task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_activity);
        setTitle(R.string.picker_title);

        // The listener is registered before the root fragment is added, so that first back stack
        // entry also sets the title and up button.
        getFragmentManager().addOnBackStackChangedListener(this);

        Fragment currentFragment = getCurrentlyDisplayedFragment();

        // On re-creation the fragment manager restores the shown fragment, so the root is only
        // added on a fresh start.
        if (currentFragment == null) {
            initFragment(currentFragment);
        }
    }

    @Override
    public void onUpButtonPressed() {
        // Popping the root entry empties the stack, and onBackStackChanged then cancels and
        // finishes.
        getFragmentManager().popBackStack();
    }

    /**
     * Adds the fragment showing the top level folder and puts it on the back stack.
     */
    protected void initFragment(Fragment currentFragment) {
        // With null arguments and no folder set, the fragment falls back to folder id 0.
        WorkspacePickerFragment fragment = WorkspacePickerFragment.newInstance(null);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The breadcrumb title is read back by onBackStackChanged to title the action bar.
        ft.add(R.id.container, fragment, WorkspacePickerFragment.TAG)
                .setBreadCrumbTitle(getTitle())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_picker, menu);
        // The menu is kept for notifyCountItem. The displayed fragment then re-reads its checked
        // rows so the approve item matches them.
        this.menu = menu;
        ((PickerFragment)getCurrentlyDisplayedFragment()).onMenuCreated();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only approve is handled here; every item still reaches the superclass.
        switch (item.getItemId()) {
            case R.id.action_approve:
                List<Serializable> pickedFiles = ((PickerFragment)getCurrentlyDisplayedFragment()).getPickedFiles();
                String pickedFileName = ((PickerFragment)getCurrentlyDisplayedFragment()).getPickedFileName();
                returnResults(pickedFiles, pickedFileName);
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    private void returnResults(@NotNull List<? extends Serializable> results, String pickedFileName) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Copied into an ArrayList, which is Serializable, as putSerializable requires.
        bundle.putSerializable(PICKED_WORKSPACE_FILES, new ArrayList<Serializable>(results));
        bundle.putString(PICKED_WORKSPACE_FILE_NAME, pickedFileName);
        intent.putExtras(bundle);
        // The result is set before finish so it is delivered to the caller.
        setResult(RESULT_OK, intent);
        finish();

        Log.d(TAG, "Returned files: " + results);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int backStackDepth = fm.getBackStackEntryCount();

        // A depth of 0 means the root folder was popped, so the picker ends without a result.
        if (0 == backStackDepth) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            // The top entry belongs to the folder now shown; its breadcrumb became the bar title.
            FragmentManager.BackStackEntry destinationEntry = getFragmentManager().getBackStackEntryAt(backStackDepth - 1);
            updateActionBarTitle(destinationEntry.getBreadCrumbTitle());
            enableUpButton(true);
            showActionBarLogo(false);
            // Rebuilding the menu runs onCreateOptionsMenu again, which re-syncs the approve item
            // with the newly shown fragment.
            invalidateOptionsMenu();
        }
    }

    /**
     * Creates a new picker fragment for the given directory then transitions
     * to it, adding it to the back stack.
     */
    @Override
    public void requestOpenFolder(@NotNull HTFolder directory) {
        WorkspacePickerFragment fragmentToOpen = WorkspacePickerFragment.newInstance(null);

        Fragment displayedFragment = getCurrentlyDisplayedFragment();
        // The folder is set on the instance rather than in the arguments; after re-creation the
        // fragment rebuilds it from its saved id.
        fragmentToOpen.setHTFolder(directory);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detaching keeps the current fragment in the manager but drops its view; popping the
        // entry attaches it again, with the two right-slide animations.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right)
                .detach(displayedFragment)
                .add(R.id.container, fragmentToOpen)
                .setBreadCrumbTitle(directory.getName())
                .addToBackStack(null);
        // Because addToBackStack was called, commit returns the back stack entry id, which is
        // stored on the new fragment.
        int transactionId = ft.commit();
        fragmentToOpen.setBackStackId(transactionId);
    }

    @Override
    public void notifyCountItem(int countItem) {
        // Uses the menu saved in onCreateOptionsMenu.
        MenuItem approve = menu.findItem(R.id.action_approve);
        if(approve != null) {
            // Approve is enabled only while at least one file id is selected.
            approve.setEnabled(countItem > 0);
        }
    }

    protected Fragment getCurrentlyDisplayedFragment() {
        return getFragmentManager().findFragmentById(CONTAINER);
    }
}
