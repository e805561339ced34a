/*
 * Hosts the tracker screens in one content frame, starting from a home fragment and stacking tile,
 * password and detail fragments on the fragment back stack, with the action bar title and up
 * button following the top entry. A tile request is checked for corrupt data and for a password
 * before the expanded fragment is shown. A batch unlocked by password reaches the screen through a
 * pausable handler that holds an activity only while resumed. Back stack entries recorded as
 * skippable are popped together with the entry beneath them. Saving runs a folder picker for a
 * result and then a save operation whose callback reports success or error.
 */
package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.operation.RequestBatchOperation;
import com.lantanix.android.operation.SaveToFolderOperation;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.ui.SuperToastHelper;
import com.lantanix.android.ui.upload.SaveToFolderPickerActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.PauseHandler;
import com.lantanix.android.util.SimpleAlertDialog;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the tile callbacks used by the tracker fragments and listens for back stack changes,
 * so that finishing and the title both follow the stack depth.
 */
public class TrackerActivity extends HTActivity implements TrackerSentReceivedFragment.HandleTileResponse, FragmentManager.OnBackStackChangedListener {
    private static final String TAG = TrackerActivity.class.getSimpleName();
    private static final int CONTENT_FRAME = R.id.content_frame;

    /**
     * Delivers unlocked batches as messages so that displayUnlockedTile, which commits a fragment
     * transaction, runs only after onResume has set the activity.
     */
    private class CheckPasswordHandler extends PauseHandler {
        private final static int MESSAGE_UNLOCK_TILE = 0x100;

        /**
         * Set in onResume and cleared in onPause and onDestroy, so it is non-null only while the
         * activity is resumed.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns true for every message, so no message is turned away while the handler is
         * paused.
         */
        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            // With no activity attached the message is dropped and no fragment is shown.
            if(activity != null) {
                switch (message.what) {
                    case MESSAGE_UNLOCK_TILE:
                        SRTBatch batch = message.getData().getParcelable("batch");
                        displayUnlockedTile(batch);
                        break;
                }
            }
        }

        /**
         * Stores the batch as a parcelable under "batch", the same key processMessage reads it
         * back from.
         */
        public void submitUnlockTile(SRTBatch batch) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("batch", batch);
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = MESSAGE_UNLOCK_TILE;
            sendMessage(msg);
        }
    }

	/**
	 * Bundle key under which the skip set survives recreation, for example on rotation.
	 */
	private static final String FRAGMENT_TRANSACTIONS_TO_SKIP = "transactions_to_skip";

	/**
	 * CLEAR_TOP with SINGLE_TOP clears the activities above an existing tracker instance instead
	 * of stacking a second copy.
	 */
	public static Intent getLaunchIntent(){
        Intent intent = new Intent(HTApplication.getAppContext(), TrackerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Default for a missing folder id in the picker result.
     */
    private static final int INVALID_FOLDER_ID = -666;
    private final CheckPasswordHandler passwordHandler = new CheckPasswordHandler();
    /**
     * Stays null unless the launch intent carried a batchId; the lifecycle methods check for null
     * before using it.
     */
    private RequestBatchCBHandler handler = null;
	
    /**
     * Holds ids of the fragment transactions that should be "skipped" on popping.
	 *  On pressing BACK, a skipped entry on top of the back stack is popped together with
	 *  the entry beneath it in a single pop transaction.
	 */
    private Set<Integer> mFragmentTransactionsToSkipOnPop = new HashSet<Integer>();

    /**
     * Starts true and is false only between onResume and onPause.
     */
    private boolean isPaused = true;

	@Override 
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_tracker);

        /** Register to backstack in order to handle back  to proper state action bar also */
        getFragmentManager().addOnBackStackChangedListener(this);

        int trackerTabIndex = 0;
        Intent trackerAction = getIntent();
        // Runs only on a fresh create, so recreating the activity after rotation does not request
        // the batch again.
        if (trackerAction != null && getIntent().hasExtra("batchId") && savedInstanceState==null) {
            handleShowBatchIntent();
        }

        /* This is the home view showing other fragments */
        Fragment currentFragment = getCurrentlyDisplayedFragment();
        // On recreation the fragment manager restores the previous fragments, so the home fragment
        // is added only when the frame is empty.
        if(currentFragment == null){
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment newFragment = new TrackerHomeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("tab", trackerTabIndex);
            newFragment.setArguments(bundle);
            ft.add(CONTENT_FRAME, newFragment);
            ft.setBreadCrumbTitle(getTitle());
            // The home entry goes on the back stack, so the stack depth is 1 at home and popping
            // it drops to 0, which makes onBackStackChanged finish the activity.
            ft.addToBackStack(null);
            ft.commit();
        }
        if(isInitialCreate()) {
            sendTrackEventForTab(trackerTabIndex);
        }
	}

    /**
     * Index 0 logs the sent tab and 1 logs the received tab; any other index logs nothing.
     */
    public void sendTrackEventForTab(int tabIndex){
        switch (tabIndex) {
            case 0: // sent tab
                AnalyticsManager.getInstance().trackEvent("tracker/sent");
                break;
            case 1: // received tab
                AnalyticsManager.getInstance().trackEvent("tracker/received");
                break;
        }
    }

    private void handleShowBatchIntent(){
        String batchId = getIntent().getStringExtra("batchId");
        handler = new RequestBatchCBHandler();
        handler.setActivity(this);
        // The result comes back through handler, which is attached to this activity in onResume
        // and detached in onPause.
        new RequestBatchOperation(batchId, MCSRTManager.BatchType.SENT_OR_RECEIVED, handler).start();
    }

    /**
     * Returns whatever fragment currently occupies the content frame, or null before the first
     * add.
     */
    private Fragment getCurrentlyDisplayedFragment(){
        return getFragmentManager().findFragmentById(CONTENT_FRAME);
    }
	
	@Override 
	public void onSaveInstanceState(@NotNull Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);		
        SuperToastHelper.saveState(savedInstanceState);
        // We need to store skipped transactions in order to recover on rotation.
        savedInstanceState.putIntegerArrayList(FRAGMENT_TRANSACTIONS_TO_SKIP, new ArrayList<Integer>(mFragmentTransactionsToSkipOnPop));
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		SuperToastHelper.restoreState(savedInstanceState, this);
		ArrayList<Integer> transactionsToSkip = savedInstanceState.getIntegerArrayList(FRAGMENT_TRANSACTIONS_TO_SKIP);
		// Merges the saved transaction ids into the set so onBackPressed keeps skipping them after
		// recreation.
		mFragmentTransactionsToSkipOnPop.addAll(transactionsToSkip);
	}	
	
	@Override 
	public void onUpButtonPressed() {
		onBackPressed();
	}

    @Override 
	public void onBackStackChanged() {
        final FragmentManager fm = getFragmentManager();
        final int backStackDepth = fm.getBackStackEntryCount();
        
        /**
         *  Finish activity if there are no entries on the backstack.
         *   This happen on pressing BACK button when we're on root
         */       
        if(backStackDepth == 0) {
            finish();
        } else {
        	// The newest entry sits at index depth-1; its breadcrumb title, set in showFragment or
        	// onCreate, becomes the action bar title.
        	final FragmentManager.BackStackEntry destinationEntry = fm.getBackStackEntryAt(backStackDepth - 1);    	
        	updateActionBarTitle(destinationEntry.getBreadCrumbTitle());
        	Log.i("onBackStackChanged", "backStackDepth:" + backStackDepth);    	
        	// At depth 1 only home is on the stack, so up is hidden; at depth 2 or more it is
        	// shown.
        	if(backStackDepth > 1) {
            	enableUpButton(true);
            } else {
            	enableUpButton(false);
            }
        }
	}
	
	@Override
	public void goToHomeState(){
		goToHomeState(true);
	}	
	
	/**
	 * The false form skips the refresh and is used by saveToFolder before saving.
	 */
	private void goToHomeState(boolean refreshSRTBatch) {
        /* Returns to the home state, optionally refreshing the sent and received batches */
    	super.goToHomeState();
        Fragment currentFragment = getCurrentlyDisplayedFragment();
        // The refresh happens only when home is on screen; if another fragment is shown, only the
        // super call runs.
        if(currentFragment != null && currentFragment instanceof TrackerHomeFragment ){
        	final TrackerHomeFragment trackerHomeFragment = (TrackerHomeFragment) currentFragment;
        	if(refreshSRTBatch) {
	        	trackerHomeFragment.goToHomeState();
            	// Both the received and the sent batch lists are refreshed, each by its own
            	// operation.
            	new RefreshSRTBatchPageOperation(SRTBatch.BatchType.RECEIVED, null).start();
            	new RefreshSRTBatchPageOperation(SRTBatch.BatchType.SENT, null).start();
        	}
        }
    }
	
	@Override
	public void requestExpandTile(final String upTitle,final SRTBatch batch) {
        // The corrupt check runs first, so a null batch or a batch without an id never reaches
        // requiresPasswordEnter or expandBatchTile.
        if(isBatchCorrupted(batch)) {
            showCorruptedDataDialog();
        }else if(requiresPasswordEnter(batch)) {
            // The last argument tells the password fragment what to do after unlocking.
            showRequirePasswordFragment(upTitle, batch, EnterBatchPasswordFragment.ACTION_SHOW_DETAILS);
        }else {
            expandBatchTile(upTitle, batch);
        }
    }

    /**
     * A batch is corrupt when it is null or its id is empty.
     */
    boolean isBatchCorrupted(SRTBatch batch) {
        return batch == null || TextUtils.isEmpty(batch.getId());
    }

    private void showCorruptedDataDialog() {
        final String title = getString(R.string.account_create_error_default_title);
        final String error_msg = getString(R.string.error_corrupted_data);
        SimpleAlertDialog.newInstance(title, error_msg, android.R.string.ok).showInForeground();
    }

    /**
     * Expects a non-null batch with an id, since the id is compared directly.
     */
    public void expandBatchTile(String title, SRTBatch batch) {
        Fragment fragment = getCurrentlyDisplayedFragment();
        if (fragment != null && fragment instanceof BatchExpandedFragment) {
            BatchExpandedFragment expandedFragment = (BatchExpandedFragment) fragment;
            SRTBatch presentedBatch = expandedFragment.getBatch();
            // If the same batch is already expanded, nothing is pushed, so repeated taps do not
            // stack duplicate entries.
            if (presentedBatch != null && batch.getId().equals(presentedBatch.getId())) {
                return;
            }
        }
        Fragment expandedFragment = TrackerEventAdapter.getExpandedFragment(batch);
        showExpandedTileFragment(title, expandedFragment);
    }

	/**
	 * Without a password prompt, the tile is expanded first and then its first file is opened.
	 */
	public void requestExpandTileAndPreview(final String upTitle,final SRTBatch batch) {
        if(requiresPasswordEnter(batch)) {
        showRequirePasswordFragment(upTitle, batch, EnterBatchPasswordFragment.ACTION_SHOW_DETAILS_AND_PREVIEW);
        }else {
        	expandBatchTile(upTitle, batch);
			viewFile(batch);
        }
	}

    /**
     * Only received batches can prompt: a password must be set and not yet verified once; sent
     * batches never prompt.
     */
    private boolean requiresPasswordEnter(SRTBatch batch) {
		return isReceivedBatch(batch) && batch.requiresPassword() && !batch.passwordOnceVerified();
	}

    private boolean isReceivedBatch(SRTBatch batch) {
        return batch instanceof SRTReceivedBatch;
    }

    @Override
    public void expandTile(SRTReceivedBatch batch){
        // Sends the unlock through the handler instead of showing the tile directly, so the
        // transaction waits until the activity is resumed.
        passwordHandler.submitUnlockTile(batch);
    }

    private void showRequirePasswordFragment(final String upTitle, final SRTBatch batch, final int reason){
		// The reason tells the password fragment which action to take after unlocking: show
		// details, preview, or save.
		final EnterBatchPasswordFragment batchPasswordFragment = EnterBatchPasswordFragment.newInstance(reason);
		batchPasswordFragment.setBatch(batch);
		showFragment(upTitle, batchPasswordFragment);
	}

	private void showExpandedTileFragment(String upTitle, final Fragment fragment){
		showFragment(upTitle, fragment);
	}

    private void showFragment(String upTitle, Fragment fragment){
		showFragment(upTitle, fragment, false);
	}

    /**
     * Detaches the current fragment, replaces the frame, and pushes one back stack entry whose
     * breadcrumb title later drives the action bar.
     */
    private void showFragment(final String upTitle, final Fragment fragment, final boolean skipOnPop){
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment currentFragment = getCurrentlyDisplayedFragment();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
		if(currentFragment != null) ft.detach(currentFragment);
		// commit returns the id of the new back stack entry; onBackPressed compares entry ids
		// against the skip set.
		final int transationId = ft.replace(CONTENT_FRAME, fragment)
                     .setBreadCrumbTitle(upTitle)
                     .addToBackStack(null)
                     .commit();
		
		// Recording the id makes BACK from this entry also pop the entry beneath it.
		if(skipOnPop){
			mFragmentTransactionsToSkipOnPop.add(transationId);
		}		
	}

    @Override
    public void displayAlert(final int titleID, final int messageID, final int buttonID, final String fragmentTag) {
    	Util.showSimpleAlertDialogFragment(getFragmentManager(), titleID, messageID, buttonID, fragmentTag);
    }

	@Override
	public void requestViewReceivedFile(SRTReceivedBatch batch) {
		// The password fragment's title is built from the batch's file count.
		if(requiresPasswordEnter(batch)) {
			String title = TrackerUtil.generateTitleForReceivedBatch((batch.getBatchFiles().size()));
			showRequirePasswordFragment(title, batch, EnterBatchPasswordFragment.ACTION_PREVIEW_FILE);
        } else {
        	viewFile(batch);
        }
	}
	
	@Override
	public void requestSaveFile(SRTReceivedBatch batch) {
		// Without a network connection the request does nothing.
		if (NetworkStateHolder.hasNetworkConnection()) {
			if (requiresPasswordEnter(batch)) {
				String title = TrackerUtil.generateTitleForReceivedBatch((batch.getBatchFiles().size()));
				showRequirePasswordFragment(title, batch, EnterBatchPasswordFragment.ACTION_SAVE_FILE);
			} else {
				saveFile(batch);
			}
		}
	}

	@Override
	public void saveFile(SRTReceivedBatch batch) {
		/* We don't need to pass the batch object instance since we already have its id and the number of files only */
		Intent intent = new Intent(TrackerActivity.this, SaveToFolderPickerActivity.class);
        // saveToFolder reads the batch id and file count back from the picker's result intent
        // under these same keys.
        intent.putExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_ID", batch.getId());
        intent.putExtra("FILES_IN_BATCH_NUMBER", batch.getBatchFiles().size());
		startActivityForResult(intent, SaveToFolderPickerActivity.REQUEST_SAVE_TO_FOLDER_PICKER);
	}

	@Override
	public void passwordRejected(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

    @Override
    public void viewFile(SRTBatch batch) {
        // Opens only the first file of the batch.
        TrackerPreviewActions.openFile(this, batch.getBatchFiles().get(0));
    }

    private void displayUnlockedTile(SRTBatch batch) {
        Fragment expandedFragment = TrackerEventAdapter.getExpandedFragment(batch);
        String upTitle = TrackerUtil.generateTitleForReceivedBatch(batch.getBatchFiles().size());
        // Passing true as skipOnPop means BACK from the unlocked tile also removes the password
        // fragment beneath it, returning to the screen before the prompt.
        showFragment(upTitle, expandedFragment, true);
    }

	@Override
	public boolean isPaused() {
		return isPaused;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;

        // The activity is attached before resume, so stored messages are processed with a non-null
        // activity.
        passwordHandler.setActivity(this);
        passwordHandler.resume();

        if(handler != null) {
            handler.setActivity(this);
            handler.resume();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        isPaused = true;

        // Paused before the activity is cleared, so any message arriving after the pause is held
        // instead of being dropped.
        passwordHandler.pause();
        passwordHandler.setActivity(null);

        if(handler != null){
            handler.setActivity(null);
            handler.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        passwordHandler.setActivity(null);
        if(handler != null){
            handler.setActivity(null);
        }
    }

    @Override 
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, String.format("onActivityResult | requestCode: [%s] resultCode: [%s]", requestCode, resultCode));
		// Only a successful result from the folder picker starts a save; cancels and other request
		// codes are ignored.
		if (resultCode == Activity.RESULT_OK){

	    	switch (requestCode) {
			case SaveToFolderPickerActivity.REQUEST_SAVE_TO_FOLDER_PICKER:				
				 this.saveToFolder(data);
				break;

			default:
				break;
			}
			
		}
		
	}

	private void saveToFolder(final Intent data){
		// Returns to home without refreshing the batch lists before the save starts.
		goToHomeState(false);
		// Missing extras fall back to INVALID_FOLDER_ID, one file, and an empty password.
		final long folderID = data.getLongExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.FOLDER_ID", INVALID_FOLDER_ID);
		final String batchID = data.getStringExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_ID");
		final int filesNumber = data.getIntExtra("FILES_IN_BATCH_NUMBER", 1);
		String password = "";
		if(data.hasExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_PASSWD")) {
			password = data.getStringExtra("com.lantanix.android.ui.upload.SaveToFolderPickerActivity.BATCH_PASSWD");
		}
		final SaveToFolderOperation.SaveToFolderCB saveToFolderCB = new SaveToFolderOperation.SaveToFolderCB() {

				@Override
				public void onCompleteCB(HTServerException exception) {
					Log.d(TAG, String.format("SaveToFolderOperation onCompleteCB | errorCode: [%d] errorMessage: [%s] errorTitle: [%s]", exception.getErrorCode(), exception.getMessage(), exception.getTitle()));
					// An error code of 0 means success; timeouts get their own message, and every
					// other code shows the exception as it came.
					switch (exception.getErrorCode()) {
					case 0: // success
							// The toast is posted with runOnUiThread, so it is shown on the UI
							// thread wherever the callback runs.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The plural form is chosen by filesNumber; for example, 3
									// selects the resource's "other" quantity.
									String toastMessage = getResources().getQuantityString(R.plurals.save_to_folder_file_successfully, filesNumber);
									SuperToastHelper
											.createGoToFolderToast(
													TrackerActivity.this,
													folderID,
													toastMessage)
											.show();
								}
							});
						break;

                    case MobCom.ERROR_TIMEOUT: // connection timeout
                        /* Replace the generic timeout error with a save-specific message */
                        final HTServerException newTimeOutException = new HTServerException(exception.getErrorCode(),
                                getString(R.string.save_batch_timeout_error_msg),
                                getString(R.string.save_batch_timeout_error_title));
                        Util.showSimpleAlertDialogFragment(newTimeOutException);
                        break;

					default:
						Util.showSimpleAlertDialogFragment(exception);
						break;
					}
				}
		};
		
		
		final SaveToFolderOperation saveToFolderOperation = new SaveToFolderOperation(batchID , folderID , password, saveToFolderCB);
		saveToFolderOperation.start();						
	}

	/**
	 * Changes the tab only when home is on screen; otherwise the call does nothing.
	 */
	public void setTrackerActiveTab(int tabIndex){
		Fragment currentFragment = getCurrentlyDisplayedFragment();
        if(currentFragment != null && currentFragment instanceof TrackerHomeFragment ){
        	TrackerHomeFragment trackerHomeFragment = (TrackerHomeFragment) currentFragment;
        	trackerHomeFragment.selectTab(tabIndex);
        }
	}

    @Override
    public void onBackPressed() {
    	final FragmentManager fragmentManager = getFragmentManager();
        // Index of the top entry; it is -1 when the back stack is empty.
        int localEntryCount = fragmentManager.getBackStackEntryCount() - 1;
        boolean poppedFirst = false;
        if (localEntryCount >= 0) {
            int id = fragmentManager.getBackStackEntryAt(localEntryCount).getId();
            // Example: with the stack [home, password b, tile c] and c in the set, c is removed,
            // the index moves to 1, and the id becomes b; b is not in the set, so the loop stops.
            while (mFragmentTransactionsToSkipOnPop.contains(id) && localEntryCount >= 0) {
                /* Drop reference from set of skipped transactions, so we avoid mem leak */
                mFragmentTransactionsToSkipOnPop.remove(id);
                localEntryCount--;
                id = fragmentManager.getBackStackEntryAt(localEntryCount).getId();
                poppedFirst = true;
            }
            if(poppedFirst) {
            	// Pops every entry down to and including id; in the example this removes b and c
            	// together and leaves home.
            	fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

        // When the top entry is not skipped, the default back handling pops one entry; at home,
        // the stack drops to 0 and onBackStackChanged finishes the activity.
        if(!poppedFirst) { // true only when top isn't skipped
            super.onBackPressed();
        }

    }
    
}
