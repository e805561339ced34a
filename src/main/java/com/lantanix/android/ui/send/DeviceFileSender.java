/*
 * Turns the composer's SendOperationData into a SendingBatch, hands it to SendService to start the
 * send, and then reports the operation to analytics.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.service.SendService;

import java.util.ArrayList;
import java.util.List;

public class DeviceFileSender {
    /**
     * Sends file based on values in SendOperationData
     *
     * @param sendOperationData Data containing info about file to send
     */
    public void send(SendOperationData sendOperationData) {

        // The recipient and file paths are copied into new lists, so later edits to the send data
        // do not change the batch.
        List<String> recipients = new ArrayList<>(sendOperationData.getRecipients());
        List<String> filePaths = new ArrayList<>();
        for (String path : sendOperationData.getFiles()) {
            filePaths.add(path);
        }

        SendingBatch sb = new SendingBatch(recipients, filePaths);
        // message
        sb.setMessage(sendOperationData.getMessage());
        if (sendOperationData.getExpiration() != null) {
            // The expiration is passed as the epoch milliseconds of its date.
            sb.setCustomExpirationDate(sendOperationData.getExpiration().getDate().getTime());
        }
        // password
        if (sendOperationData.getPassword() != null) {
            sb.setPassword(sendOperationData.getPassword());
        }
        // report
        sb.setRequestReturnReceipt(sendOperationData.isReceiptReturnEnabled());
        // restrict access
        sb.setVerifyRecipients(sendOperationData.isRestrictAccessEnabled());

        // send file
        SendService.startSend(sb);

        // Analytics are reported after the send has been started.
        SendAnalytics.sendAnalyticsDataOnSendOperation(sendOperationData);
    }

}
