/*
 * Runs folder-sharing server operations and hands each result to whichever callback is attached at
 * delivery, through submitEventToDeliver from the retained-data base class. Each kind of operation
 * has one field that also guards against overlap. A request made while that field is non-null
 * returns without starting anything, and the field is cleared inside the delivered event. The next
 * request of that kind is therefore accepted only after the previous result has been delivered.
 * changeAccessToFolder and removeAccessToFolder share one field. The participant image provider is
 * created on first use and released in clear. refreshFolder only logs its outcome.
 */
package com.lantanix.android.ui.share;

import android.os.Handler;

import com.lantanix.android.HTApplication;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.operation.FolderAccessEditOperation;
import com.lantanix.android.operation.FolderChangeRequireLoginOperation;
import com.lantanix.android.operation.FolderContentsOperation;
import com.lantanix.android.operation.ShareFolderOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedDataWithCallback;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Retained data that executes folder share operations and delivers their results
 * to the currently attached callback.
 *
 */
public class ShareRetainedData extends RetainedDataWithCallback<ShareRetainedData.IFolderShareOperationsCallback> {

	public static final String TAG = ShareRetainedData.class.getSimpleName();

	/**
	 * What an attached screen implements to receive results of the operations run here: share,
	 * access edit, require-login change, plus participant results.
	 */
	interface IFolderShareOperationsCallback extends FolderAccessEditOperation.EditCB, ShareFolderOperation.ShareCB,
	FolderChangeRequireLoginOperation.ChangeCB {

		void onGetFolderParticipants(HTFolder folder, Collection<SRTShare.Participant> participants);
		void onGetFolderParticipantsFailure(HTServerException ex);
	}

	private ShareFolderOperation mShareOperation;
	private ShareParticipantImageProvider mParticipantImageProvider;
	private FolderAccessEditOperation mAccessEditOperation;
	private FolderChangeRequireLoginOperation mChangeRequireLoginOperation;
	private FolderContentsOperation mFolderContentsOperation;

	public void shareFolder(long folderId, List<String> emails, String message, final SRTShare.Permission permission) {
		// A second share while one is pending is dropped silently, including its emails and
		// message.
		if(mShareOperation != null) {
			return;
		}

		mShareOperation = new ShareFolderOperation(folderId, emails, message, permission, shareFolderCallback);
		mShareOperation.start();
	}

	public void changeAccessToFolder(long folderId, final SRTShare.Participant participant, final SRTShare.Permission accessLevel) {
		// Shares its guard with removeAccessToFolder, so a pending removal also blocks a change,
		// and the reverse.
		if(mAccessEditOperation != null) {
			return;
		}

		mAccessEditOperation = new FolderAccessEditOperation(folderId, participant, accessEditCallback);
		mAccessEditOperation.changeAccessToFolder(accessLevel);
	}

	public void changeRequireLoginForFolder(long folderId, final boolean requireLogin) {
		if(mChangeRequireLoginOperation != null) {
			return;
		}

		// The require-login change runs independently of share and access edits, since each has
		// its own guard field.
		mChangeRequireLoginOperation = new FolderChangeRequireLoginOperation(folderId, requireLogin,
				requireLoginCallback);
		mChangeRequireLoginOperation.start();
	}

	public void removeAccessToFolder(long folderId, SRTShare.Participant participant) {
		if(mAccessEditOperation != null) {
			return;
		}

		mAccessEditOperation = new FolderAccessEditOperation(folderId, participant, accessEditCallback);
		mAccessEditOperation.removeAccessToFolder();
	}

	/**
	 * These operation callbacks only wrap results in Events. The guard is reset at delivery rather
	 * than at completion, so a result still waiting for a callback keeps blocking new shares.
	 */
	private ShareFolderOperation.ShareCB shareFolderCallback = new ShareFolderOperation.ShareCB() {

		@Override
		public void onFolderShareSuccess() {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					// Cleared before calling the callback, so the callback may start another share
					// at once.
					mShareOperation = null;
					callback.onFolderShareSuccess();
				}
			});
		}

		@Override
		public void onFolderShareFailure(final HTServerException ex) {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					mShareOperation = null;
					callback.onFolderShareFailure(ex);
				}
			});
		}
	};

	private FolderAccessEditOperation.EditCB accessEditCallback = new FolderAccessEditOperation.EditCB() {

		@Override
		public void onFolderAccessChanged(final SRTShare.Participant participant) {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					// Releases the access-edit guard for both change and remove requests.
					mAccessEditOperation = null;
					callback.onFolderAccessChanged(participant);
				}
			});
		}

		@Override
		public void onFolderAccessRemoved() {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					mAccessEditOperation = null;
					callback.onFolderAccessRemoved();
				}
			});
		}

		@Override
		public void onFolderAccessChangeFailure(final HTServerException ex) {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					mAccessEditOperation = null;
					callback.onFolderAccessChangeFailure(ex);
				}
			});
		}
	};

	private FolderChangeRequireLoginOperation.ChangeCB requireLoginCallback = new FolderChangeRequireLoginOperation.ChangeCB() {

		@Override
		public void onFolderChangeRequireLoginSuccess(final boolean requireLogin) {

			submitEventToDeliver(new Event() {
				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					mChangeRequireLoginOperation = null;
					callback.onFolderChangeRequireLoginSuccess(requireLogin);
				}
			});
		}

		@Override
		public void onFolderChangeRequireLoginFailure(final HTServerException ex) {
			submitEventToDeliver(new Event() {

				@Override
				public void deliverEvent(IFolderShareOperationsCallback callback) {
					mChangeRequireLoginOperation = null;
					callback.onFolderChangeRequireLoginFailure(ex);
				}
			});
		}

	};

	@Override
	public void clear() {
		// The base class clears first; then the provider's cache is emptied, the provider closed,
		// and the field nulled so getParticipantImageProvider builds a fresh one later.
		super.clear();

		if(mParticipantImageProvider != null) {
			mParticipantImageProvider.clearCache();
			mParticipantImageProvider.close();
			mParticipantImageProvider = null;
		}
	}

	public ShareParticipantImageProvider getParticipantImageProvider() {
		if(mParticipantImageProvider == null) {
			// The no-argument Handler binds to the calling thread's Looper, so the first call must
			// come from a thread that has one, such as the main thread.
			mParticipantImageProvider = new ShareParticipantImageProvider(HTApplication.getAppContext(), new Handler());
		}
		return mParticipantImageProvider;
	}

	public void refreshFolder(long folderID) {
		// Has no guard: each call replaces the field and starts a new fetch, and results are only
		// logged, never delivered to the callback.
		mFolderContentsOperation = new FolderContentsOperation(folderID, new FolderContentsOperation.FetchCB() {

			@Override
			public void onSuccess(HTFolder folder) {
				Log.d(TAG, "refreshFolder | onSuccess: " + folder.getFolderId());
			}

			@Override
			public void onFailure(HTServerException ex) {
				Log.d(TAG, "refreshFolder | onFailure: " + ex.getMessage());
			}
		});

		mFolderContentsOperation.start();
	}
}
