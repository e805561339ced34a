/*
 * Sets on the server whether a folder requires login, then refreshes that folder locally and
 * reports the requested value. start sends the request with this object as the reply handler.
 * onCompleteCB refreshes and reports success on code 0, and reports failure otherwise.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;

public class FolderChangeRequireLoginOperation implements MobCom.MCSimpleCompleteCB {
    private final ChangeCB mCallback;
    private final long mFolderId;
    private final boolean mRequireLogin;

    public FolderChangeRequireLoginOperation(long folderId, boolean requireLogin, ChangeCB callback) {
        mFolderId = folderId;
        mCallback = callback;
        mRequireLogin = requireLogin;
    }

    public void start() {
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.changeRequireLoginForFolder(mFolderId, mRequireLogin, this);
    }

    @Override
    public void onCompleteCB(int mcErrorCode, String mcErrorString, String mcErrorTitle) {
        if (mcErrorCode == 0) {
            // The stored folder is fetched again, and the requested value is passed on, because
            // the reply carries only an error code.
            new FolderContentsOperation(mFolderId, null).start();
            // Success is reported right after the refresh is started, without waiting for it. The
            // refresh has no callback, so its outcome is not reported to anyone.
            notifySuccess(mRequireLogin);
        } else {
            notifyFailure(mcErrorCode,  mcErrorString);
        }
    }

    private void notifySuccess(boolean requireLogin) {
        if (mCallback != null) {
            mCallback.onFolderChangeRequireLoginSuccess(requireLogin);
        }
    }

    private void notifyFailure(int mcErrorCode, String mcErrorString) {
        // The reply's title is dropped; only the code and message reach the callback.
        HTServerException ex = new HTServerException(mcErrorCode, mcErrorString);
        if (mCallback != null) {
            mCallback.onFolderChangeRequireLoginFailure(ex);
        }
    }


    public interface ChangeCB {
        void onFolderChangeRequireLoginSuccess(boolean requireLogin);
        void onFolderChangeRequireLoginFailure(HTServerException he);
    }
}
