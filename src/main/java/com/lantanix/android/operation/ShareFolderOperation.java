/*
 * Shares a folder with a list of email addresses and reports success or failure through ShareCB.
 * start() sends one share request through MobCom, passing this object as the completion callback,
 * and records an analytics event when the user wrote a custom message. onCompleteCB then records a
 * success event or builds an exception, and forwards the result to the caller's callback if one
 * was given.
 */
package com.lantanix.android.operation;

import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.HTServerException;

import java.util.List;

public class ShareFolderOperation implements MobCom.MCSimpleCompleteCB {
    public interface ShareCB {
        void onFolderShareSuccess();
        void onFolderShareFailure(HTServerException exception);
    }

    private final long mFolderId;
    private final List<String> mEmails;
    private final String mMessage;
    private final SRTShare.Permission mPermission;
    private final ShareCB mCallback;

    public ShareFolderOperation(long folderId, List<String> emails,
                                String message, SRTShare.Permission permission, ShareCB callback) {
        mFolderId = folderId;
        mEmails = emails;
        mMessage = message;
        mPermission = permission;
        mCallback = callback;
    }

    public void start() {
        // Only READ_ONLY gives true; any other value, including null, shares with write access.
        boolean readOnly = SRTShare.Permission.READ_ONLY.equals(mPermission);
        MobComHolder.getMobComInst().shareFolder(mFolderId, mEmails, mMessage, readOnly, this);
        // The analytics event is sent when the request is sent, whatever its outcome. It needs a
        // message that is not blank and is not the default resend text. For example, "   " or the
        // unchanged default message records nothing.
        final boolean isDefaultMessage = mMessage != null && mMessage.equals(HTApplication.getAppContext().getString(R.string.share_resend_invitation_message));
        if (mMessage != null && !mMessage.trim().equals("") && !isDefaultMessage) {
            AnalyticsManager.getInstance().trackEvent("share/editmessage");
        }
    }

    @Override
    public void onCompleteCB(int mcError, String mcErrorMsg, String errorType) {
        if (mcError == 0) {
            AnalyticsManager.getInstance().trackEvent("share/success");
            notifySuccess();
        } else {
           // The failure exception carries only the code and message; errorType is not passed on.
           notifyFailure(mcError, mcErrorMsg);
        }
    }

    private void notifySuccess() {
        if (mCallback != null) {
            mCallback.onFolderShareSuccess();
        }
    }

    private void notifyFailure(int errorCode, String errorMessage) {
        final HTServerException ex = new HTServerException(errorCode, errorMessage);
        if (mCallback != null) {
            mCallback.onFolderShareFailure(ex);
        }
    }
}
