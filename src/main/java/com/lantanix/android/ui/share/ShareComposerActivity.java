package com.lantanix.android.ui.share;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.SRTShare.Participant;
import com.lantanix.android.model.SRTShare.Permission;
import com.lantanix.android.operation.ShareFolderOperation;
import com.lantanix.android.ui.HTActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.RetainedDataWithCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ShareComposerActivity extends HTActivity implements FragmentManager.OnBackStackChangedListener,
        RetainedDataWithCallback.IRetainedDataCallbackProvider<ShareFolderOperation.ShareCB>,
        LoaderManager.LoaderCallbacks<HTFolder> {

    /** The id that uniquely identifies the folder being modified. */
    protected static final String FOLDER_ID = "folder_id";
    protected static final long INVALID_FOLDER_ID = -1;
    /** The name of the folder being modified. */
    protected static final String FOLDER_NAME = "folder_name";
    protected static final String FOLDER_SHARED = "folder_shared";

    private static final int PARTICIPANTS_LOADER = 0;

    /**
     * This is null until a fragment calls setShareListener. Every relay and loader result
     * dereferences it, so a listener must be registered before any operation or load is started.
     */
    private IShareCallback mShareCallback;

    /**
     * The Handler is bound to the thread that constructs the activity, which is the main thread,
     * so posted runnables run there.
     */
    private Handler mHandler = new Handler();

    /**
     * This is used to relay calls from the retained data class to the active
     * fragment.
     */
    ShareRetainedData.IFolderShareOperationsCallback callback = new ShareRetainedData.IFolderShareOperationsCallback() {
        @Override
        public void onFolderShareSuccess() {
            mShareCallback.onFolderShareSuccess();
        }

        @Override
        public void onFolderShareFailure(HTServerException ex) {
            mShareCallback.onFolderShareFailure(ex);
        }

        @Override
        public void onFolderChangeRequireLoginSuccess(boolean requiresLogin) {
            // The requiresLogin value is not passed on to the listener.
            mShareCallback.onFolderChangeRequireLoginSuccess();
        }

        @Override
        public void onFolderChangeRequireLoginFailure(HTServerException ex) {
            mShareCallback.onFolderChangeRequireLoginFailure(ex);
        }

        @Override
        public void onFolderAccessChanged(Participant participant) {
            mShareCallback.onFolderAccessChangeSuccess(participant);
        }

        @Override
        public void onFolderAccessRemoved() {
            mShareCallback.onFolderAccessRemoveSuccess();
            // After a removal, this returns to the previous screen. If that empties the back
            // stack, the activity finishes.
            getFragmentManager().popBackStack();
        }

        @Override
        public void onFolderAccessChangeFailure(HTServerException ex) {
            mShareCallback.onFolderAccessChangeFailure(ex);
        }

        @Override
        public void onGetFolderParticipants(HTFolder folder, Collection<Participant> participants) {
            mShareCallback.onGetFolderParticipantsSuccess(folder, participants);
        }

        @Override
        public void onGetFolderParticipantsFailure(HTServerException ex) {
            mShareCallback.onGetFolderParticipantsFailure(ex);
        }
    };

    public static Intent getLaunchIntent(long folderID, String dirName, boolean isShared) {
        Intent intent = new Intent(HTApplication.getAppContext(), ShareComposerActivity.class);
        // An existing instance is reused rather than stacked, and activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(FOLDER_ID, folderID);
        intent.putExtra(FOLDER_NAME, dirName);
        intent.putExtra(FOLDER_SHARED, isShared);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.share_folder_screen_title);

        // Register for changes in back stack
        getFragmentManager().addOnBackStackChangedListener(this);

        Fragment cur = getCurrentlyDisplayedFragment();
        // After a restore, the FragmentManager has already re-added the fragment in content_frame,
        // so a second one is added only on a fresh start.
        if (cur == null) {
            // The current fragment will only be null if we did not restore ourselves
            // so this is the first time this fragment is being started, set up the initial folder view
            // Get the folder id
            long folderId = getIntent().getLongExtra(FOLDER_ID, INVALID_FOLDER_ID);

            // Start a fragment transaction
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Create a new instance of the appropriate fragment
            cur = ShareParticipantListEditFragment.createInstance(folderId);

            // Add the new fragment to the view
            ft.add(R.id.content_frame, cur);
            // onBackStackChanged reads this breadcrumb title to set the action bar title.
            ft.setBreadCrumbTitle(getTitle());
            // The first fragment goes on the back stack too, so popping it leaves a depth of 0 and
            // onBackStackChanged finishes the activity. Back or up from the first screen therefore
            // closes the screen.
            ft.addToBackStack(null);
            // Commit the transaction
            ft.commit();
        }
    }

    private Fragment getCurrentlyDisplayedFragment() {
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onUpButtonPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int backStackDepth = fm.getBackStackEntryCount();
        // The last entry is gone, so nothing is left to show.
        if (backStackDepth == 0) {
            finish();
        } else {
            // The top of the back stack is the entry at index depth - 1. For a depth of 2, that is
            // index 1.
            FragmentManager.BackStackEntry destinationEntry = fm.getBackStackEntryAt(backStackDepth - 1);
            CharSequence breadCrumbTitle = destinationEntry.getBreadCrumbTitle();
            updateActionBarTitle(breadCrumbTitle);
            enableUpButton(true);
        }
    }

    /**
     * Share the active folder with the given participants and message.
     * 
     * @param participants
     *            the participants in the form of email addresses.
     * @param message
     *            the message to send out.
     * @param permission
     *            the {@link Permission} associated with the share.
     */
    protected void shareFolderOperation(List<String> participants, String message,
            Permission permission) {
        mShareCallback.onFolderShareStarted();
        getCurrentRetainedData()
                .shareFolder(getIntent().getLongExtra(FOLDER_ID, INVALID_FOLDER_ID), participants, message,
                        permission);
        AnalyticsManager.getInstance().trackEvent("share/press");
    }

    protected void shareFolder(long folderId, List<String> participants, String message,
            Permission permission) {
        mShareCallback.onFolderShareStarted();
        getCurrentRetainedData().shareFolder(folderId, participants, message, permission);
    }

    /**
     * Change the require login value for the active folder.
     * 
     * @param requiresLogin
     *            a boolean indicating whether or not the active folder will
     *            require login.
     */
    protected void changeRequireLogin(boolean requiresLogin) {
        getCurrentRetainedData().changeRequireLoginForFolder(
                getIntent().getLongExtra(FOLDER_ID, INVALID_FOLDER_ID), requiresLogin);
    }

    /**
     * Listeners are told the fetch has started before the loader is rebuilt.
     */
    protected void getShareParticipants() {
        mShareCallback.onGetFolderParticipantsStarted();
        initParticipantsLoader();
    }

    /**
     * Update the access for the given participant to be the given
     * {@link Permission}.
     * 
     * @param participant
     *            the {@link Participant} whose permission is being changed.
     * @param permission
     *            the {@link Permission} the participant is getting access to.
     */
    protected void changeFolderAccess(long folderId, Participant participant, Permission permission) {
        mShareCallback.onFolderAccessChangeStarted();
        getCurrentRetainedData().changeAccessToFolder(folderId, participant, permission);
    }

    /**
     * Removes access for the given participant from the given folder.
     * 
     * @param participant
     *            the {@link Participant} to remove access from.
     */
    protected void removeFolderAccess(long folderID, Participant participant) {
        mShareCallback.onFolderAccessRemoveStarted();
        getCurrentRetainedData().removeAccessToFolder(folderID, participant);
    }

    /**
     * Registers a fragment to receive callbacks from this activity when an
     * action is taken that affects the active folder or one of it's
     * participants.
     * 
     * @param listener
     *            the {@link IShareCallback} to be notified.
     */
    public void setShareListener(IShareCallback listener) {
        mShareCallback = listener;
    }

    @Override
    public ShareFolderOperation.ShareCB getCallback() {
        return callback;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a finishing activity releases the loader and the retained data. On a configuration
        // change both survive, so operations that are running can still report back.
        if (this.isFinishing()) {
            // The activity is going away, so release the loader and the retained data
            getLoaderManager().destroyLoader(PARTICIPANTS_LOADER);
            removeCurrentRetainedData();
        }
    }

    /**
     * This is created on first use and stored under the class name, so every call here shares one
     * instance until removeCurrentRetainedData.
     */
    private ShareRetainedData getCurrentRetainedData() {

        ShareRetainedData rd = (ShareRetainedData) RetainedData.getRetainedData(this,
                ShareRetainedData.class.getName());
        if (rd == null) {
            rd = new ShareRetainedData();
            RetainedData.setRetainedData(this, rd, ShareRetainedData.class.getName());
        }
        return rd;
    }

    private void removeCurrentRetainedData() {

        ShareRetainedData rd = (ShareRetainedData) RetainedData.getRetainedData(this,
                ShareRetainedData.class.getName());
        if (rd != null) {
            RetainedData.removeRetainedData(this, rd);
        }
    }

    public interface IShareCallback {
        /** Called when we start sharing a folder with the given participants. */
        public void onFolderShareStarted();

        /** Called on a successful share of the folder and participants. */
        public void onFolderShareSuccess();

        /** Called when there is an error sharing the given folder and participants. */
        public void onFolderShareFailure(HTServerException error);

        /** Called when the 'require login' setting for the active folder has been changed. */
        public void onFolderChangeRequireLoginSuccess();

        /** Called when there is an error changing the 'require login' setting for the active folder. */
        public void onFolderChangeRequireLoginFailure(HTServerException error);

        /**
         * Called when we start updating a participant's permission for the
         * active folder.
         */
        public void onFolderAccessChangeStarted();

        /** Called when a participant's access to the folder has been changed. */
        public void onFolderAccessChangeSuccess(Participant participant);

        /**
         * Called when we start removing a participant's access to the active
         * folder.
         */
        public void onFolderAccessRemoveStarted();

        /**
         * Called when when the participant has had their access to the active
         * folder removed.
         */
        public void onFolderAccessRemoveSuccess();

        /** Called when there is an error sharing a Folder/Participant pair. */
        public void onFolderAccessChangeFailure(HTServerException error);

        /** Called when we start fetching all participants for the given folder. */
        public void onGetFolderParticipantsStarted();

        /** Called when the participants for the active folder have been fetched. */
        public void onGetFolderParticipantsSuccess(HTFolder folder,
                Collection<Participant> participants);

        /** Called when there is an error fetching the participants for the given folder. */
        public void onGetFolderParticipantsFailure(HTServerException error);
    }

    public void refreshFolder(long folderID) {
        getCurrentRetainedData().refreshFolder(folderID);
    }

    public ShareParticipantImageProvider getParticipantImageProvider() {
        return getCurrentRetainedData().getParticipantImageProvider();
    }

    private void initParticipantsLoader() {
        // Destroying first makes initLoader build a new loader through onCreateLoader instead of
        // handing back the existing one and its cached result. forceLoad then starts the fetch at
        // once.
        getLoaderManager().destroyLoader(PARTICIPANTS_LOADER);
        getLoaderManager().initLoader(PARTICIPANTS_LOADER, null, this).forceLoad();
    }

    @Override
    public Loader<HTFolder> onCreateLoader(int id, Bundle args) {
        long folderId = getIntent().getLongExtra(FOLDER_ID, INVALID_FOLDER_ID);
        // Fetch errors from the loader reach the listener through onGetFolderParticipantsFailure.
        return new ShareParticipantsLoader(this, folderId, new ShareParticipantsLoader.OnErrorListener() {
            @Override
            public void onError(HTServerException ex) {
                mShareCallback.onGetFolderParticipantsFailure(ex);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<HTFolder> loader) {
        // Do nothing
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<HTFolder> loader, final HTFolder folder) {
        // Delivery is deferred to a later pass of the main loop, so the listener runs after this
        // loader callback has returned rather than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The activity may have started finishing between the post and this run, so the
                // result is dropped then.
                if (ShareComposerActivity.this.isFinishing()) {
                    return;
                }
                // A null folder or a folder without participants still reports success, with an
                // empty list; the folder passed on may be null.
                if ((folder != null) && (folder.getParticipants() != null)) {
                    mShareCallback.onGetFolderParticipantsSuccess(folder, folder.getParticipants());
                } else {
                    mShareCallback.onGetFolderParticipantsSuccess(folder, Collections
                            .<SRTShare.Participant> emptyList());
                }
            }
        });
    }
}
