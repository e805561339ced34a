/*
 * Fetches the participants of a shared folder from the server, stores them on the locally saved
 * folder and notifies a callback. getParticipants sends the request with this object as the reply
 * handler. On code 0, onParticipantsCB converts the library's participant records into model
 * participants, writes them to the folder's database row and then signals success; any other code
 * signals failure.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.HTServerException;

import java.util.LinkedList;
import java.util.List;

/**
 * Retrieves the participants to the given folder.
 */
public class GetFolderParticipantsOperation implements MobCom.MCParticipantsCB {
    private final GetFolderParticipantsCallback mCallback;
    private final long mFolderId;

    public GetFolderParticipantsOperation(long folderId, GetFolderParticipantsCallback callback) {
        this.mFolderId = folderId;
        this.mCallback = callback;
    }

    public void getParticipants() {
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.getFolderParticipants(mFolderId, this);
    }

    @Override
    public void onParticipantsCB(List<MCSRTManager.Participant> participants, int mcErrorCode, String mcErrorString, String mcErrorTitle) {
        if (mcErrorCode == 0) {
            // The conversion and the local write finish before the callback, so a listener that
            // reads the folder from the database sees the new list; the callback itself receives
            // no list.
            List<com.lantanix.android.model.SRTShare.Participant> result = transformParticipants(participants);
            updateFolderParticipants(result);
            notifySuccess(result);
        } else {
            notifyFail(mcErrorCode,  mcErrorString);
        }
    }

    private void notifyFail(int mcErrorCode, String mcErrorString) {
        if (mCallback != null) {
            // The exception is built only when there is a callback to receive it, and it carries
            // the code and message but not the title.
            HTServerException ex = new HTServerException(mcErrorCode, mcErrorString);
            mCallback.onGetFolderParticipantsFailure(ex);
        }
    }

    private void notifySuccess(List<SRTShare.Participant> result) {
        if (mCallback != null) {
            mCallback.onGetFolderParticipants();
        }
    }

    /**
     * Updates folder participants.
     */
    private void updateFolderParticipants(List<SRTShare.Participant> result) {
        // Reads the folder by id, sets the new list on it and writes it back, so the stored row
        // reflects the server's answer.
        HTFolder folder = HTFolderDBHelper.getHTFolder(mFolderId);
        folder.setParticipants(result);
        folder.updateToDb();
    }

    private List<com.lantanix.android.model.SRTShare.Participant> transformParticipants(List<MCSRTManager.Participant> participants) {

        List<com.lantanix.android.model.SRTShare.Participant> result = new LinkedList<com.lantanix.android.model.SRTShare.Participant>();
        // A null list from the library yields an empty result, so an empty participant list is
        // stored.
        if (participants != null) {
            for (MCSRTManager.Participant participant : participants) {
                result.add(com.lantanix.android.model.SRTShare.Participant.fromMobCom(participant));
            }
        }
        return result;
    }



    public interface GetFolderParticipantsCallback {
        void onGetFolderParticipants();
        void onGetFolderParticipantsFailure(HTServerException he);
    }
}
