package com.lantanix.android.ui.folders;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.operation.SaveToFolderOperation;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.SuperToastHelper;
import com.lantanix.android.ui.upload.SaveToFolderPickerActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.util.List;

/**
 * Shows one file through a FilePreviewFragment placed in R.id.file_content. Also handles
 * fullscreen toggling, the metadata overlay, the media controller and save-to-folder results.
 */
public class FileViewActivity extends HTActivity implements
		BottomActionBar.HasBottomActionBar, FilePreviewFragment.ActionHandler {
	// INTENT EXTRA KEYS
	/** The Item id of an HTFile that corresponds to the file to view */
	public static final String EXTRA_HTFILE_ID = "htfile_id";
	public static final String EXTRA_PHYSICAL_FILE_ID = "phys_file_id";
	public static final String EXTRA_FILE_NAME = "filename";
	public static final String EXTRA_SRTFILE_ID = "srtfile_id";
	public static final String EXTRA_FULLSCREEN_ON = "fullscreen_on";

	public static final String EXTRA_METADATA_STRING = "file_metadata";

	// ANIMATION HELPER CONSTANTS
	public static final int ANIM_HIDE_TIME = 150;

	// LOGGING
	private static final String TAG = FileViewActivity.class.getSimpleName();

	// PRIVATE VAR
	private BottomActionBar bottomBar;
	private MediaControllerLayout mediaController;
	private String fileName;

	// STATES
	private boolean mediaControllerEnabled = false;
	private boolean fullscreenOn = false;

	// Internal ID of a file in HT Folder system
	private long htFileId = -1;

	// ID of a file to be previewed through its SRT server Id
	private String srtFileId = null;

	// open the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_file_view);
		enableUpButton(true);
		
		// init the bottom action bar and media controller
		bottomBar = (BottomActionBar) findViewById(R.id.bottom_bar);
		mediaController = (MediaControllerLayout) findViewById(R.id.media_controller);
		mediaController.setVisibility(View.GONE);

		// set the file info layout
		TextView metadataTV = (TextView) findViewById(R.id.file_metadata_info);
		if (metadataTV != null) {
			metadataTV.setText(getIntent().getStringExtra(EXTRA_METADATA_STRING));
		}

		// set the correct file name
		fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
		// A name saved in the instance state wins over the intent extra, since setFileName can
		// change it after launch.
		if (savedInstanceState != null) {
			fileName = savedInstanceState.getString(EXTRA_FILE_NAME, fileName);
		}

		if (fileName != null) {
			updateActionBarTitle(fileName);
		} else {
			setTitle(R.string.title_activity_file_view);
		}

		// init the file loading info
		htFileId = getIntent().getLongExtra(EXTRA_HTFILE_ID, -1);
		String physFileId = getIntent().getStringExtra(EXTRA_PHYSICAL_FILE_ID);
		srtFileId = getIntent().getStringExtra(EXTRA_SRTFILE_ID);

		// if there is a retained file, restore that
		FilePreviewFragment currentFragment = (FilePreviewFragment) getCurrentlyDisplayedFragment();
		
		// Instance state when killed by Android
		if (savedInstanceState != null) {
			// The fragment saved under its class name replaces the one found by id; it is the key
			// onSaveInstanceState uses.
			currentFragment = (FilePreviewFragment) getFragmentManager()
					.getFragment(savedInstanceState,
							FilePreviewFragment.class.getName());
		}
		// If there is no fragment or the previous one is killed by system
		if (currentFragment == null) {

			// add a new preview fragment, setting its loading info
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			FilePreviewFragment newFragment = new FilePreviewFragment();

			// An HT file id (-1 means absent) takes precedence; the SRT id is used only without
			// one.
			if (htFileId != -1) {
				newFragment.setHTFileId(htFileId);
			} else if (srtFileId != null) {
				newFragment.setSRTFileId(srtFileId);
			}

			newFragment.setFileName(fileName);
			newFragment.setPhysicalFileId(physFileId);

			ft.add(R.id.file_content, newFragment);
			ft.commit();
		}

		// if the fullscreen mode is on, set it so if there was an orientation
		// change
		if (savedInstanceState != null) {
			// Restored so a rotation keeps fullscreen; a fresh launch always starts windowed.
			fullscreenOn = savedInstanceState.getBoolean(EXTRA_FULLSCREEN_ON,
					fullscreenOn);
		}

		if (fullscreenOn)
			this.setFullscreen(fullscreenOn);
	}

	// return the fragment currently displayed (checks w/ FragmentManager)
	private Fragment getCurrentlyDisplayedFragment() {
		return getFragmentManager().findFragmentById(R.id.file_content);
	}

	@Override
	// on drawer open, reset to non-fullscreen mode
	public void onDrawerOpened(View drawerView) {
		// If the fullscreen mode is on, turn it off
		if (fullscreenOn) {
			// Goes through the content click listener so state and views change together.
			requestToggleFullscreen();
		}
	}

	// override option menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// use the bottom bar's menu when there is one
		if (bottomBar != null) {
			// The bottom bar's menu stands in for the system one, so super populates the bar.
			bottomBar.resetMenu();
			menu = bottomBar.getMenu();
		}
		super.onCreateOptionsMenu(menu);

		return true;
	}

	// make sure option menu populated properly
	@Override
	public Menu inflateOptionsMenu(Menu menu, int options) {
		if (bottomBar != null) {
			menu = bottomBar.inflateMenu(this, options);
		} else {
			getMenuInflater().inflate(options, menu);
		}
		return menu;
	}

	// update the options menu to reflect changes made as requested
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (bottomBar != null) {
			menu = bottomBar.getMenu();
		}

		// With a bottom bar, masked items are disabled rather than hidden.
		MenuMutator.MUTATE_TYPE mutateType = MenuMutator.MUTATE_TYPE.HIDE;
		if (bottomBar != null) {
			mutateType = MenuMutator.MUTATE_TYPE.DISABLE;
		}

		MenuMutator mutator = new MenuMutator(menu, mutateType);

		Fragment curFragment = getCurrentlyDisplayedFragment();
		if (curFragment instanceof MenuMutator.RequestMask) {
			((MenuMutator.RequestMask) curFragment).requestMask(mutator);
		}

		mutator.mutateMenu();

		// With a bottom bar, its result is returned and super is not called.
		return (bottomBar != null ? bottomBar.onPrepareOptionsMenu() : super
				.onPrepareOptionsMenu(menu));
	}

	// save variable state before killing the activity
	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);

		// filename
		if (fileName != null)
			save.putString(EXTRA_FILE_NAME, fileName);

		// currently displayed preview fragment
		FilePreviewFragment currentFragment = (FilePreviewFragment) getCurrentlyDisplayedFragment();
		if (currentFragment != null) {
			getFragmentManager().putFragment(save,
					FilePreviewFragment.class.getName(), currentFragment);
		}

		// fullscreen mode
		save.putBoolean(EXTRA_FULLSCREEN_ON, fullscreenOn);
		// Paired with restoreState in onRestoreInstanceState.
		SuperToastHelper.saveState(save);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		SuperToastHelper.restoreState(savedInstanceState, this);
	}

	// handles making the activity go into fullscreen mode
	private void setFullscreen(boolean fullscreenOn) {
		// fullscreen mode
		if (fullscreenOn) {
			// Entering fullscreen hides the action bar and the bottom bar, or the metadata overlay
			// when there is no bar. Only entering is tracked.
			FileViewActivity.this.getActionBar().hide();
			if (bottomBar != null) {
				bottomBar.animHide();
			} else {
				this.showMetadata(false, true);
			}
			AnalyticsManager.getInstance().trackEvent(
					"file/viewaction/pressed");

			// exit fullscreen mode
		} else {
			FileViewActivity.this.getActionBar().show();
			if (bottomBar != null) {
				bottomBar.animShow();
			} else {
				this.showMetadata(true, true);
			}
		}

		// handles media controller
		if (mediaControllerEnabled) {
			if (fullscreenOn) {
				mediaController.hide();
			} else {
				mediaController.show(true);
			}
		}

		// The parameter shadows the field; the field is updated last, after all views have
		// changed.
		this.fullscreenOn = fullscreenOn;
	}

	// allows the current fragment to turn on the capability to enter
	// fullscreen (or toggle fullscreen, if the current mode is on)
	@Override
	public void setCanFullscreen(boolean canFullscreen) {
		// Enabled: a tap on the content toggles fullscreen. Disabled: the listener is removed and
		// fullscreen is left so the user is not stuck in it.
		FrameLayout fileContent = (FrameLayout) findViewById(R.id.file_content);
		if (canFullscreen) {
			fileContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "onSingleTapUp()");
					setFullscreen(!fullscreenOn);
				}
			});

		} else {
			fileContent.setOnClickListener(null);
			if (fullscreenOn)
				setFullscreen(false);
		}
	}

	// allows the current fragment to request that the activity close
	@Override
	public void requestCloseFile(FilePreviewFragment fragment) {
		finish();
	}

	// update the actionbar title
	@Override
	public void setTitle(String title) {
		getActionBar().setTitle(title);
	}

	// update the filename
	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void showMetadata(boolean showMetadata) {
		// Without animation, visibility changes at once.
		this.showMetadata(showMetadata, false);
	}

	// shows the file metadata overlay
	public void showMetadata(boolean showMetadata, boolean animUp) {
		View metadataOverlay = findViewById(R.id.metadata_overlay);
		// Translation is reset so a later animated show starts from a known offset.
		if (!animUp) {
			metadataOverlay
					.setVisibility(showMetadata ? View.VISIBLE : View.GONE);
			metadataOverlay.setTranslationY(0);
		} else {
			if (showMetadata
					&& metadataOverlay.getVisibility() == View.GONE) {

				// slide the overlay into view
				float animHeight = metadataOverlay.getMeasuredHeight();
				// Starts shifted down by its own height, e.g. 120 px, and slides up to 0 over 150
				// ms.
				metadataOverlay.setTranslationY(animHeight);
				metadataOverlay.setVisibility(View.VISIBLE);
				metadataOverlay.animate().translationY(0)
						.setDuration(ANIM_HIDE_TIME).start();

			} else if (!showMetadata
					&& metadataOverlay.getVisibility() == View.VISIBLE) {

				// slide the overlay out of view
				float animHeight = metadataOverlay.getMeasuredHeight();
				// Kept visible during the slide; the GONE comes from the delayed runnable.
				metadataOverlay.setVisibility(View.VISIBLE);
				metadataOverlay.animate().translationY(animHeight)
						.setDuration(ANIM_HIDE_TIME).start();

				// post the hide for when the animation finished
				Runnable endAction = new Runnable() {
					@Override
					public void run() {
						View metadataOverlay = findViewById(R.id.metadata_overlay);
						if (metadataOverlay != null) {
							metadataOverlay.setTranslationY(0);
							metadataOverlay.setVisibility(View.GONE);
						}
					}
				};
				// Runs after the same 150 ms as the animation. It re-finds the view, which may no
				// longer exist.
				metadataOverlay.postDelayed(endAction, ANIM_HIDE_TIME);

			}
		}
	}

	// requests the current fullscreen mode be toggled
	@Override
	public void requestToggleFullscreen() {
		FrameLayout fileContent = (FrameLayout) findViewById(R.id.file_content);
		// Fires the listener set by setCanFullscreen; does nothing when none is set.
		fileContent.callOnClick();
	}

	// allows the current fragment to show the media controller
	@Override
	public MediaControllerLayout showMediaControls(boolean showMediaControls) {
		mediaControllerEnabled = showMediaControls;
		// While fullscreen the controller stays hidden; setFullscreen shows it on exit.
		if (mediaControllerEnabled && !fullscreenOn)
			mediaController.setVisibility(View.VISIBLE);
		else if (!mediaControllerEnabled)
			mediaController.setVisibility(View.GONE);
		return mediaController;
	}

	// go parent activity
	@Override
	public void onUpButtonPressed() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Forwarded to the preview fragment when one is in file_content.
			case FilePreviewFragment.VIEW_FILE_RQ: {
				Fragment fragment = getFragmentManager().findFragmentById(R.id.file_content);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			}
			// A successful result starts the save, then falls through so the superclass also
			// receives it.
			case SaveToFolderPickerActivity.REQUEST_SAVE_TO_FOLDER_PICKER:
				if (resultCode == RESULT_OK) {
					saveToFolder(data);
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * Missing extras default to folder -1, one file (which picks the singular message) and an
	 * empty password.
	 */
	public void saveToFolder(Intent data) {
		final long folderID = data.getLongExtra(
				"com.lantanix.android.ui.upload.SaveToFolderPickerActivity.FOLDER_ID", -1L);
		final String batchID = data
				.getStringExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_ID");
		final int filesNumber = data.getIntExtra(
				"FILES_IN_BATCH_NUMBER", 1);
		List<String> physicalFileIds = data
				.getStringArrayListExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_FILE_PHYSICAL_FILE_IDS");
		String password = "";
		if (data.hasExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_PASSWD")) {
			password = data
					.getStringExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_PASSWD");
		}
		SaveToFolderOperation.SaveToFolderCB callbacks = new SaveToFolderOperation.SaveToFolderCB() {
			@Override
			public void onCompleteCB(final HTServerException ex) {
				// ex is read for every outcome, so success arrives as a non-null exception with
				// code 0.
				Log.d(TAG,
						"SaveToFolderOperation onCompleteCB | "
								+ String.format(
										"errorCode: [%d] errorMessage: [%s] errorTitle: [%s]",
										ex.getErrorCode(), ex.getMessage(),
										ex.getTitle()));
				switch (ex.getErrorCode()) {
				case 0: {
					// runOnUiThread shows the toast on the UI thread whichever thread calls back.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = getResources()
									.getQuantityString(
											R.plurals.save_to_folder_file_successfully,
											filesNumber);
							SuperToastHelper
									.createGoToFolderToast(
											FileViewActivity.this, folderID,
											msg).show();
						}
					});
					break;
				}
				// Keeps the server's error code but substitutes localized timeout text.
				case MobCom.ERROR_TIMEOUT: {
					// server timed out while saving the batch
					HTServerException newEx = new HTServerException(
							ex.getErrorCode(),
							FileViewActivity.this
									.getString(R.string.save_batch_timeout_error_msg),
							FileViewActivity.this
									.getString(R.string.save_batch_timeout_error_title));
					Util.showSimpleAlertDialogFragment(newEx);
					break;
				}
				default: {
					Util.showSimpleAlertDialogFragment(ex);
					break;
				}
				}
			}
		};
		// With physical ids only those files are saved; otherwise the whole batch by its id.
		if (physicalFileIds != null) {
			new SaveToFolderOperation(batchID, physicalFileIds,
					folderID, password, callbacks).start();
		} else {
			new SaveToFolderOperation(batchID, folderID, password,
					callbacks).start();
		}

	}
}
