/*
 * Changes or removes one participant's access to a shared folder on the server. Both request
 * methods send the participant's email for the folder id and use this object as the reply handler.
 * mPermission records which request was made: the new permission for a change, null for a removal.
 * On a code-0 reply, notifySuccess uses that field to choose which callback to call.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.HTServerException;

public class FolderAccessEditOperation implements MobCom.MCSimpleCompleteCB {

    private SRTShare.Permission mPermission;
    private final long mFolderId;
    private final SRTShare.Participant mParticipant;
    private final EditCB mCallback;

    public FolderAccessEditOperation(long folderId, SRTShare.Participant participant, EditCB callback) {
        mFolderId = folderId;
        mParticipant = participant;
        mCallback = callback;
    }

    /**
     * Updates user's permission to folder on server.
     */
    public void changeAccessToFolder(SRTShare.Permission permission) {
        mPermission = permission;
        // Only READ_ONLY is sent as read-only; any other permission value is sent with the flag
        // false.
        boolean isReadOnly = SRTShare.Permission.READ_ONLY.equals(permission);
        AnalyticsManager.getInstance().trackEvent("share/editpermissions");
        MobComHolder.getMobComInst().changeAccessToFolder(mFolderId, mParticipant.getEmail(), isReadOnly, this);
    }

    public void removeAccessToFolder() {
        // The null value here is what makes notifySuccess report a removal rather than a change.
        // If both requests are made on one object, the later call's value decides.
        mPermission = null;
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.removeAccessToFolder(mFolderId, mParticipant.getEmail(), mParticipant.getUserId(), this);
        AnalyticsManager.getInstance().trackEvent("EVENT_SHARE_REMOVE_USER");
    }


    @Override
    public void onCompleteCB(int mcErrorCode, String mcErrorString, String mcErrorTitle) {

        if (mcErrorCode == 0) {
            notifySuccess();
        } else {
            notifyFailure(mcErrorCode,  mcErrorString);
        }
    }

    private void notifySuccess() {
        if (mCallback != null) {
            if (mPermission != null) {
                // The local participant object takes the new permission only after the server
                // confirms it.
                mParticipant.setSharePermission(mPermission);
                mCallback.onFolderAccessChanged(mParticipant);
            } else {
                mCallback.onFolderAccessRemoved();
            }
        }
    }

    private void notifyFailure(int mcErrorCode, String mcErrorString) {
        // Only the code and message go into the exception; the reply's title is not passed on.
        HTServerException ex = new HTServerException(mcErrorCode, mcErrorString);
        if (mCallback != null) {
            mCallback.onFolderAccessChangeFailure(ex);
        }
    }


    public interface EditCB {
        void onFolderAccessChanged(SRTShare.Participant participant);
        void onFolderAccessRemoved();
        void onFolderAccessChangeFailure(HTServerException he);
    }
}
