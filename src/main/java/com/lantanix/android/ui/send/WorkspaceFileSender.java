/*
 * Turns a SendOperationData into a MobCom SendingBatch, starts a remote send of its workspace
 * files, and then records send analytics. The caller's callback is wrapped by SendAnalytics before
 * MobCom receives it.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class WorkspaceFileSender {

    public void send(final SendOperationData sendOpDat, final MobCom.MCSendStateCB wrapperCbControl) {
        MobCom.SendingBatch sb = new MobCom.SendingBatch();
        sb.recipients = new ArrayList<String>(sendOpDat.getRecipients());
        sb.emailMessage = sendOpDat.getMessage();

        List<MobCom.SendControl> sendControls = new ArrayList<MobCom.SendControl>();
        // RestrictAccess maps to the VRI send control in MobCom
        if(sendOpDat.isRestrictAccessEnabled()) {
            sendControls.add(new MobCom.VRISendControl());
        }
        if(sendOpDat.isReceiptReturnEnabled()) {
            sendControls.add(new MobCom.ReturnReceiptSendControl());
        }
        // Any non-null password adds password protection; the skipped flag is not read here.
        String pass = sendOpDat.getPassword();
        if(pass != null) {
            sendControls.add(new MobCom.PasswordProtectSendControl(pass));
        }
        SendExpiration expirationDate = sendOpDat.getExpiration();
        if(expirationDate != null) {
            Date exDate = expirationDate.getDate();
            if(exDate != null) {
                Date now = new Date();
                // The NEVER timestamp passes through as -1. Any other date becomes whole minutes
                // from now; for example, 90 minutes 30 seconds ahead gives 5430000/60000 = 90.
                if(exDate.getTime() == SendExpiration.NEVER_EXPIRE) {
                    sendControls.add(new MobCom.FileExpirationSendControl(exDate.getTime()));
                }
                else {
                    long wait = (exDate.getTime() - now.getTime())/(1000*60);
                    sendControls.add(new MobCom.FileExpirationSendControl(wait));
                }
            }
        }

        sb.sendControls = sendControls;

        Set<String> files = sendOpDat.getFiles();
        List<Long> lstOfSendIds = new ArrayList<Long>(files.size());
        for(String fileId : files) {
            // Files here are workspace ids stored as strings; a non-numeric entry makes parseLong
            // throw NumberFormatException before anything is sent.
            lstOfSendIds.add(Long.parseLong(fileId));
        }

        MobComHolder.getMobComInst().sendRemoteFile(
                sb,
                lstOfSendIds,
                new SendAnalytics.AnalyticsSendStateCbWrapper( wrapperCbControl ) );

        // Runs after sendRemoteFile returns, using the same data object.
        SendAnalytics.sendAnalyticsDataOnSendOperation(sendOpDat);
    }
}
