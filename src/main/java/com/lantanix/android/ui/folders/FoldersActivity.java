/*
 * Keeps a stack of folder views in one container. Each opened folder adds a new fragment and back
 * stack entry, and the activity finishes when that stack becomes empty. Child fragments open
 * folders by calling requestOpenFolder. Intent extras open them too, after OpenFolderTask first
 * loads the folder from the local database. The back stack depth sets the title, the up button and
 * the logo. The saved current folder id stops a recreated activity from opening its start folder a
 * second time. Menus go to the bottom action bar when the layout has one, and to the standard
 * options menu otherwise.
 */
package com.lantanix.android.ui.folders;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.operation.FolderContentsOperation;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.SuperToastHelper;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.RetainedDataWithCallback;
import com.lantanix.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FoldersActivity extends HTActivity implements
		FragmentManager.OnBackStackChangedListener, FolderViewFragment.ActionHandler, BottomActionBar.HasBottomActionBar, RetainedDataWithCallback.IRetainedDataCallbackProvider<MoveOperationRetainedData.IMoveOperationCallback> {
	private static final String TAG = FoldersActivity.class.getSimpleName();
	
	/**
	 * Whether or not to close the top children folder before showing new folder.
	 * Useful for showing a notification then showing a specific folder.
	 * When this extra is set to true, then folder will open under root (even if a specific folder id is provided in intent)
	 */
	public static final String CLOSE_CURRENT_FRAGMENT = "close_current_fragment";
	
	/**
	 * The id of the folder to open upon starting.
	 */
	public static final String START_WITH_FOLDER = "start_with_folder";
	public static final String FOLDER_ID = "FOLDER_ID";
	
	/**
	 * The id of the folder currently being viewed.
	 * Used to restore state.
	 */
	private static final String CURRENT_FOLDER_ID = "current_folder_id";
	/**
	 * Returned by getCurrentFolderId when no folder view is on top or its folder is null. It is
	 * also the value getRecentFolderId reports when no saved state exists.
	 */
	private static final long INVALID_FOLDER_ID = -1;
	
	/**
	 * Null when the layout has no bottom_bar view. Every use checks it first. Whether it exists
	 * decides if menus live in the bar or in the standard options menu, and if masked items are
	 * disabled or hidden.
	 */
	private BottomActionBar bottomBar;
	
	/**
	 * Read by OpenFolderTask.onPostExecute, which runs after the background load and may arrive
	 * after the activity is gone.
	 */
	private boolean destroyed;
	
	/**
	 * Handed to MoveOperationRetainedData through getCallback. Both outcomes first remove the
	 * retained move data stored under its tag. Success then reloads the visible folder and shows a
	 * toast that can jump to the destination. Failure shows an alert for the server error.
	 */
	private MoveOperationRetainedData.IMoveOperationCallback moveCallback = new	MoveOperationRetainedData.IMoveOperationCallback() {

		@Override
		public void onSuccess(long destinationFolderId, String message) {
			removeCurrentRetainedData(MoveOperationRetainedData.TAG);
			refreshFolderView();
			SuperToastHelper.createGoToFolderToast(FoldersActivity.this, destinationFolderId, message).show();
		}

		@Override
		public void onFailure(HTServerException ex) {
			removeCurrentRetainedData(MoveOperationRetainedData.TAG);
			Util.showSimpleAlertDialogFragment(ex);
		}
	};
	
	/**
	 * Gets the an intent for launching this activity.
	 * @return
	 */
	public static Intent getLaunchIntent() {
		Intent intent = new Intent(HTApplication.getAppContext(), FoldersActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a running instance that is brought to the top gets the
		// launch in onNewIntent, not in a new onCreate.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);
		// findViewById returns null when the layout has no such view, which is the case every
		// bottomBar check relies on.
		bottomBar = (BottomActionBar) this.findViewById(R.id.bottom_bar);
		
		setTitle(R.string.my_files);
		
		// when we're down popping enough items and we pop the root folder,
		// finish the activity
		getFragmentManager().addOnBackStackChangedListener(this);

		//add first fragment if none has been added
		Fragment currentFragment = getCurrentlyDisplayedFragment();
		// After recreation the fragment manager has already restored the fragments, so the root
		// view is only added on a fresh start. It gets no folder set, and its entry is titled with
		// the activity title, which makes the depth 1 at the root.
		if (currentFragment == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment fr = new FolderViewFragment();
			ft.add(R.id.folder_content, fr);
			ft.setBreadCrumbTitle(getTitle());
			ft.addToBackStack(null);
			ft.commit();
		}
		
		// check if we should open a specific folder
		Intent intent = getIntent();
		if (intent.hasExtra(START_WITH_FOLDER)) {
			// The id shown before recreation, or INVALID_FOLDER_ID (-1) on a fresh start, so a
			// first launch never matches a real folder id.
			long folderIdToStartWith = getRecentFolderId(savedInstanceState);
			
			long folId = intent.getLongExtra(START_WITH_FOLDER, 0);
			
			// don't open the folder again if it was the one shown
			// before the activity was recreated
			if (folderIdToStartWith == folId
					|| isFolderAlreadyShown(folId)) {
				// oriencation change. ignore.
			}
			else if (folId > 0) {
				// Only ids above zero are opened from onCreate. The folder is loaded from the
				// database off the main thread and pushed in onPostExecute.
				new OpenFolderTask().execute(folId);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onCreate, this path can pop the top folder first, and it opens any requested id
		// that is not already on top.
		startOnSpecificFolder(intent);
	}
	
	@Override
	public void onSaveInstanceState(@NotNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save the currently open folder id so we can open the folder later upon load
		saveCurrentFolderId(outState);
		
		// save whether or not the superToast is shown
		SuperToastHelper.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		SuperToastHelper.restoreState(savedInstanceState, this);
	}
	
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The system menu is swapped for the bar's own menu, so the base class fills the bottom
		// bar instead of the action bar.
		if (bottomBar != null ) {
			bottomBar.resetMenu();
			menu = bottomBar.getMenu();
		}
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.folder_view_type_switch:
				// toggle the view type
				Common.FolderViewType currentViewType = Common.getFolderViewType(this);
				// List becomes Grid and any other type becomes List. The new choice is stored
				// before either icon is updated.
				Common.FolderViewType newViewType = (currentViewType == Common.FolderViewType.List) ? Common.FolderViewType.Grid : Common.FolderViewType.List; 
				Common.setFolderViewType(this, newViewType);
				
				if (bottomBar != null) {
					updateBottomBarFolderViewTypeIcon(); // update the corresponding bottom menu item
				}
				else {
					updateMenuItemFolderViewTypeIcon(item, newViewType); // update the pressed menu item
				}
				break;
				
		}
		
		// The base class still gets every item, including the view type toggle handled above.
		return super.onOptionsItemSelected(item);
	}
	
	private void updateMenuItemFolderViewTypeIcon(MenuItem item, Common.FolderViewType folderViewType) {
		int iconResId = getIconForFolderViewTypeSwitch(folderViewType);
		item.setIcon(iconResId);
	}
	
	/**
	 * The icon shows the type the toggle will switch to: List gives the grid icon and Grid gives
	 * the list icon. A type not covered by the switch returns 0.
	 */
	private int getIconForFolderViewTypeSwitch(Common.FolderViewType folderViewType) {
		int iconResId = 0;
		switch (folderViewType) {
			case List:
				iconResId = R.drawable.sab_view_grid;
				break;
			case Grid:
				iconResId = R.drawable.sab_view_list;
				break;
				
		}
		return iconResId;
	}
	
	private void updateBottomBarFolderViewTypeIcon() {
		Common.FolderViewType folderViewType = Common.getFolderViewType(this);
		int iconResId = getIconForFolderViewTypeSwitch(folderViewType);
		bottomBar.setMenuItemIcon(R.id.folder_view_type_switch, iconResId);
	}
	
	private void updateMenuFolderViewTypeIcon(Menu menu) {
		Common.FolderViewType folderViewType = Common.getFolderViewType(this);
		MenuItem menuItem = menu.findItem(R.id.folder_view_type_switch);
		if (menuItem != null) {
			int iconResId = getIconForFolderViewTypeSwitch(folderViewType);
			menuItem.setIcon(iconResId);
		}
	}

	@Override
	public Menu inflateOptionsMenu(Menu menu, int menuResID) {
		if (bottomBar != null) {
			menu = bottomBar.inflateMenu(this, menuResID);
		}
		else {
			getMenuInflater().inflate(menuResID, menu);
		}
		return menu;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (bottomBar != null) {
			menu = bottomBar.getMenu();
		}
		
		// Items masked by the current fragment are disabled when a bottom bar exists and hidden
		// otherwise. A fragment that does not implement RequestMask leaves the menu unchanged.
		MenuMutator.MUTATE_TYPE mutateType = (bottomBar != null) ? MenuMutator.MUTATE_TYPE.DISABLE : MenuMutator.MUTATE_TYPE.HIDE;
		MenuMutator mutator = new MenuMutator(menu, mutateType);
		Fragment curFragment = getCurrentlyDisplayedFragment();
		if (curFragment instanceof MenuMutator.RequestMask) {
			MenuMutator.RequestMask requestMask = (MenuMutator.RequestMask) curFragment;
			requestMask.requestMask(mutator);
		}
		mutator.mutateMenu();
		
		boolean result;
		if (bottomBar != null) {
			result = bottomBar.onPrepareOptionsMenu();
			// Refreshed after masking, so the toggle icon always matches the view type stored in
			// Common.
			updateBottomBarFolderViewTypeIcon();
		}
		else {
			result = super.onPrepareOptionsMenu(menu);
			updateMenuFolderViewTypeIcon(menu);
		}
		
		return result;
	}

	@Override
	public void onUpButtonPressed() {
		// popBackStack is asynchronous. The title and up button change later, in
		// onBackStackChanged.
		getFragmentManager().popBackStack();
	}
	
	/**
	 * Gets called when the fragment back stack changes.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getFragmentManager();
		int backStackDepth = fm.getBackStackEntryCount();
		// Popping the root entry leaves a depth of 0. For example, going back from depth 1 pops
		// the root folder and closes the activity.
		if (backStackDepth == 0) {
			finish(); // close the activity
		}
		else {
			// update the title of the window
			FragmentManager.BackStackEntry destinationEntry = getFragmentManager().getBackStackEntryAt(backStackDepth - 1);
			updateActionBarTitle(destinationEntry.getBreadCrumbTitle());

			Log.i("onBackStackChanged", "backStackDepth:"+backStackDepth);

			// A depth of 2 or more means a subfolder is open, so up navigation is offered in place
			// of the logo.
			if (backStackDepth > 1) {
				enableUpButton(true);
				showActionBarLogo(false);
			}
			else {
				// back stack depth of 1 => we're at the root
				enableUpButton(false);
				showActionBarLogo(true);
			}
		}
	}
	
	private long getRecentFolderId(Bundle savedInstanceState) {
		long folderId = INVALID_FOLDER_ID;
		if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_FOLDER_ID)) {
			folderId = savedInstanceState.getLong(CURRENT_FOLDER_ID);
		}
		return folderId;
	}
	
	private Fragment getCurrentlyDisplayedFragment() {
		return getFragmentManager().findFragmentById(R.id.folder_content);
	}
	
	/**
	 * Will handle the specified intent to open a specific folder.
	 * @param intent
	 */
	private void startOnSpecificFolder(Intent intent) {
		if (intent.hasExtra(CLOSE_CURRENT_FRAGMENT)) {
			boolean closeTopFragment = intent.getBooleanExtra(CLOSE_CURRENT_FRAGMENT, false);
			// The top folder, unless it is the root, is popped before the requested one is pushed.
			if (closeTopFragment && getFragmentManager().getBackStackEntryCount() > 1) {
				closeCurrentFragment();
			}
		}
		
		if (intent.hasExtra(START_WITH_FOLDER)) {
			long folderId = intent.getLongExtra(START_WITH_FOLDER, -666);
			// Skips the load when the requested id already matches the folder on top, for example
			// a repeated notification for the open folder.
			if (!isFolderAlreadyShown(folderId)) {
				new OpenFolderTask().execute(folderId);
			}
		}
	}
	
	private boolean isFolderAlreadyShown(long folderIdToOpen) {
		long currentFolderId = getCurrentFolderId();
		return currentFolderId == folderIdToOpen;
	}
	
	private void saveCurrentFolderId(@NotNull Bundle outState) {
		long folderId = getCurrentFolderId();
		outState.putLong(CURRENT_FOLDER_ID, folderId);
	}
	
	/**
	 * Reads the id from the top fragment's folder. It falls back to INVALID_FOLDER_ID when no
	 * fragment is shown, the fragment is another type, or its folder is null.
	 */
	private long getCurrentFolderId() {
		Fragment currentFragment = getCurrentlyDisplayedFragment();
		if (isFolderViewFragment(currentFragment)) {
			FolderViewFragment folderView = (FolderViewFragment) currentFragment;
			HTFolder folder = folderView.getFolder();
			if (folder != null) {
				return folder.getFolderId();
			}
		}
		return INVALID_FOLDER_ID;
	}
	
	private boolean isFolderViewFragment(Fragment fr) {
		return fr != null && fr instanceof FolderViewFragment;
	}
	
	public void showBottomBar() {
		if (bottomBar != null) {
			bottomBar.animShow();
		}
	}
	
	public void hideBottomBar() {
		if (bottomBar != null) {
			bottomBar.animHide();
		}
	}

	@Override
	public void goToHomeState() {
		super.goToHomeState();
		// send request to get folder contents
		new FolderContentsOperation(0, null).start();
	}
	
	@Override
	public void requestOpenFile(HTFile fileToOpen) {
		// With no network connection the request is dropped and no message is shown.
		if (NetworkStateHolder.hasNetworkConnection()) {
			Intent intent = new Intent(FoldersActivity.this, FileViewActivity.class);
			intent.putExtra("htfile_id", fileToOpen.getFileId());
			intent.putExtra("filename", fileToOpen.getName());
			intent.putExtra("phys_file_id", fileToOpen.getPhysicalFileId());
			// The metadata is formatted here with the resources' locale and date format and passed
			// as a ready-made string.
			intent.putExtra("file_metadata", getMetadataString(fileToOpen));
			FoldersActivity.this.startActivity(intent);
			
			traceEventViewFile(fileToOpen);
		}
	}
	
	private void traceEventViewFile(HTFile fileToOpen) {
		Map<String, Object> contextData = new HashMap<String, Object>();
		// The analytics event carries only the formatted file size, not the name or id.
		contextData.put("File Size", Util.formattedFileSize(fileToOpen.getSize()));
		AnalyticsManager.getInstance().trackEvent("view/file", contextData);
	}
	
	private String getMetadataString(HTFile fileToOpen) {
		// format metadata
		String subtitleStringFormat = getResources().getString(R.string.files_subtitle_text_format);
		Locale locale = getResources().getConfiguration().locale;
		SimpleDateFormat modifiedDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_time_condensed_format),locale);
		return Util.getFileMetadataFormattedString(fileToOpen, subtitleStringFormat, modifiedDateFormat);
	}

	@Override
	public void requestOpenFolder(HTFolder folderToOpen) {
		// create a new fragment to open
		FolderViewFragment fragmentToOpen = new FolderViewFragment();
		fragmentToOpen.setHTFolder(folderToOpen);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// perform animation before detaching fragment to hide
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
		Fragment fr = getCurrentlyDisplayedFragment();
		// Detaching rather than removing keeps the parent fragment in the manager. Popping this
		// entry reverses the transaction and attaches it again.
		ft.detach(fr);
		ft.add(R.id.folder_content, fragmentToOpen);

		String folderName = folderToOpen.getName();
		// An empty folder name falls back to the my_files string, so the breadcrumb title is not
		// blank.
		if ("".equals(folderName)) {
			folderName = getString(R.string.my_files);
		}
		ft.setBreadCrumbTitle(folderName);
		ft.addToBackStack(null);

		int id = ft.commit();
		// Because the transaction was added to the back stack, commit returns its entry id. The
		// fragment keeps the id so requestCloseFolder can pop back to exactly this entry.
		fragmentToOpen.setBackStackId(id);
	}

	@Override
	public void requestCloseFolder(FolderViewFragment folderToClose) {
		// A stored id pops that entry together with every entry above it. With -1, only the top
		// entry is popped. Both pops are immediate, so code that runs next, such as a following
		// open in startOnSpecificFolder, sees the updated stack.
		if (folderToClose.getBackStackId() != -1) {
			getFragmentManager().popBackStackImmediate(folderToClose.getBackStackId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	private void closeCurrentFragment() {
		// The cast assumes the container holds a FolderViewFragment. An empty container gives null
		// and nothing is closed.
		FolderViewFragment fragment = (FolderViewFragment) getCurrentlyDisplayedFragment();
		if (fragment != null) {
			requestCloseFolder(fragment);
		}
	}
	
	/**
	 * Will refresh the currently displayed folder view.
	 */
	protected void refreshFolderView() {
		// Same cast assumption as closeCurrentFragment. An empty container is skipped.
		FolderViewFragment fragment = (FolderViewFragment) getCurrentlyDisplayedFragment();
		if (fragment != null) {
			fragment.reloadFolder();
		}
	}
	
	private class OpenFolderTask extends AsyncTask<Long, Void, HTFolder> {

		@Override
		protected HTFolder doInBackground(Long... ids) {
			// With no id passed, folder id 0 is loaded.
			long folderId = 0;
			if (ids != null && ids.length >= 1) {
				folderId = ids[0];
			}
			return HTFolderDBHelper.getHTFolder(folderId);
		}
		
		@Override
		protected void onPostExecute(HTFolder loadedFolder) {
			// The database read finishes on its own schedule. Once the activity is destroyed, the
			// result is dropped instead of committing a fragment transaction.
			if (destroyed) {
				return;
			}
			requestOpenFolder(loadedFolder);
		}
		
	}

	@Override
	public MoveOperationRetainedData.IMoveOperationCallback getCallback() {
		// Gives the retained move operation the listener it delivers its result to.
		return moveCallback;
	}
	
	private void removeCurrentRetainedData(String tag) {
		// The cast assumes the data stored under this tag is a MoveOperationRetainedData.
		MoveOperationRetainedData retainedData = (MoveOperationRetainedData) RetainedData.getRetainedData(this, tag);
		if (retainedData != null) {
			RetainedData.removeRetainedData(this, retainedData);
		}
	}

}
