/*
 * Presents a folder browser for choosing a folder to share, built on the workspace picker. A
 * bottom bar offers a cancel button that finishes the activity and a share button that launches
 * the share composer for the folder shown by the currently displayed SharePickerFragment.
 * Fragments report their folder through validatePositiveButton, and onNetworkConnectionChanged
 * re-applies the stored verdict as connectivity changes. Opening a subfolder stacks a new fragment
 * on the back stack with the folder name as its breadcrumb. onCreate must run initBottomBar before
 * setButtonText, because positiveButton is only assigned there.
 */
package com.lantanix.android.ui.share;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.send.WorkspacePickerActivity;

import org.jetbrains.annotations.NotNull;

public class SharePickerActivity extends WorkspacePickerActivity {

	private static final String FOLDER_ID = "folder_id";
	public static final String TAG = SharePickerActivity.class.getSimpleName();
	/**
	 * Folder id put in the launch intent when the caller names no folder.
	 */
	private static final int EMPTY_FOLDER = -666;

	private Button negativeButton;
	private Button positiveButton;

	/**
	 * Shareability verdict without the network condition, kept so connectivity changes can
	 * re-enable the button without asking the fragment again.
	 */
	boolean positiveButtonSetEnabled = false;

	public static Intent getLaunchIntent() {
		return getLaunchIntent(EMPTY_FOLDER);
	}

	public static Intent getLaunchIntent(long folderID) {
		Intent result = new Intent(HTApplication.getAppContext(), SharePickerActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward and
		// receives the intent, and activities above it are closed, instead of a second picker
		// being stacked.
		result.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra(FOLDER_ID, folderID);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initBottomBar();
		setButtonText();
	}

	private void setButtonText() {
		positiveButton.setText(R.string.share_folder_bottom_bar_positive_btn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_file_picker, menu);
		// Removes the approve action from the shared picker menu, so the bottom bar is the only
		// way to confirm.
		menu.removeItem(R.id.action_approve);
		return true;
	}

	private void initBottomBar() {
		findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);

		negativeButton = (Button) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		positiveButton = (Button) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startShareComposerActivity();
			}
		});
	}

	@Override
	protected void initFragment(Fragment currentFragment) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// The passed fragment is replaced by a new one opened at the root folder.
		currentFragment = new SharePickerFragment();

		((SharePickerFragment) currentFragment).setHTFolder(HTFolder.ROOT_FOLDER);
		ft.add(R.id.container, currentFragment);
		ft.setBreadCrumbTitle(R.string.share_folder_screen_title);

		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Picked-item counts are ignored; the bottom bar shows no count.
	 */
	@Override
	public void notifyCountItem(int count) {}

	public void validatePositiveButton(long folderID, boolean canShare){
		// Example: a folder id of 0, or canShare false, leaves the flag false, so the button stays
		// disabled even when online.
		positiveButtonSetEnabled = folderID != 0 && canShare;
		positiveButton.setEnabled(positiveButtonSetEnabled && NetworkStateHolder.hasNetworkConnection());
	}

	@Override
	public void onNetworkConnectionChanged(boolean netAvailable) {
		positiveButton.setEnabled(positiveButtonSetEnabled && netAvailable);
	}

	private void startShareComposerActivity() {
		// Uses the folder currently being browsed, read from the displayed fragment, not items
		// checked in its list.
		long folderId = ((SharePickerFragment)getCurrentlyDisplayedFragment()).getFolderID();
		String folderName = ((SharePickerFragment)getCurrentlyDisplayedFragment()).getFolderName();
		Boolean isShared = ((SharePickerFragment)getCurrentlyDisplayedFragment()).isFolderSharedByOwner();
		Intent shareIntent = ShareComposerActivity.getLaunchIntent(folderId, folderName, isShared);
		startActivity(shareIntent);
	}

	@Override
	public void requestOpenFolder(@NotNull HTFolder directory) {
		// Gets no arguments; the folder is set directly on the instance before the transaction.
		SharePickerFragment fragmentToOpen = SharePickerFragment.newInstance(null);
		Fragment displayedFragment = getCurrentlyDisplayedFragment();
		fragmentToOpen.setHTFolder(directory);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The current level is detached rather than removed, so popping the back stack reattaches
		// the same fragment instance.
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
				.detach(displayedFragment)
				.add(R.id.container, fragmentToOpen)
				.setBreadCrumbTitle(directory.getName())
				.addToBackStack(null);
		int transactionId = ft.commit();
		// Because the transaction was added to the back stack, commit returns its back stack id,
		// which is handed to the new fragment.
		fragmentToOpen.setBackStackId(transactionId);

	}
}
