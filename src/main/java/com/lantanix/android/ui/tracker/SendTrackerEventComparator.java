package com.lantanix.android.ui.tracker;

import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.model.TrackerEvent;

import java.util.Comparator;

/**
 * Compares a TrackerEvent for sorting w.r.t. time.
 */
public class SendTrackerEventComparator implements Comparator<TrackerEvent> {
    /**
     * Sending batches sort before the other events (SRT batches and shares), which sort newest
     * first. Two sending batches compare equal, so a stable sort keeps their input order.
     */
    @Override
    public int compare(final TrackerEvent lhs, final TrackerEvent rhs) {
        int retVal = 0;
        if (hasBothSendingBatches(lhs, rhs)) {
            retVal = compareSendingBatches((SendingBatch) lhs, (SendingBatch) rhs);
        } else if (hasBothSRTBatches(lhs, rhs)) {
            retVal = compareSRTBatches(lhs, rhs);
        } else if (hasFirstSendingBatch(lhs, rhs)) {
            retVal = compareSendingBatchAndSRTBatch((SendingBatch) lhs, rhs);
        } else {
            retVal = compareSRTBatchAndSendingBatch(lhs, (SendingBatch) rhs);
        }

        return retVal;
    }

    /**
     * Compare SRTBatch with SendingBatch.
     * @param lhs Left operand.
     * @param rhs Right operand.
     * @return an integer < 0 if lhs is less than rhs, 0 if they are equal, and > 0 if lhs is
     * greater than rhs.
     */
    private int compareSRTBatchAndSendingBatch(final TrackerEvent lhs, final SendingBatch rhs) {
        // Always positive, mirroring compareSendingBatchAndSRTBatch so the order stays symmetric.
        return 1;
    }

    /**
     * Compare SendingBatch with SRTBatch.
     * @param lhs Left operand.
     * @param rhs Right operand.
     * @return an integer < 0 if lhs is less than rhs, 0 if they are equal, and > 0 if lhs is
     * greater than rhs.
     */
    private int compareSendingBatchAndSRTBatch(final SendingBatch lhs, final TrackerEvent rhs) {
        // Always negative, so a sending batch precedes every SRT batch regardless of time.
        return -1;
    }

    /**
     * Compare SRTBatches.
     * @param lhs Left operand.
     * @param rhs Right operand.
     * @return an integer < 0 if lhs is less than rhs, 0 if they are equal, and > 0 if lhs is
     * greater than rhs.
     */
    private int compareSRTBatches(final TrackerEvent lhs, final TrackerEvent rhs) {
        // Newest first; compared without subtraction so large time gaps cannot overflow an int.
        return rhs.getTime() > lhs.getTime() ? 1 : (rhs.getTime() < lhs.getTime() ? -1 : 0);
    }

    /**
     * Compare SendingBatches.
     * @param lhs Left operand.
     * @param rhs Right operand.
     * @return an integer < 0 if lhs is less than rhs, 0 if they are equal, and > 0 if lhs is
     * greater than rhs.
     */
    private int compareSendingBatches(final SendingBatch lhs, final SendingBatch rhs) {
        // All sending batches are equal, so a stable sort such as Collections.sort leaves them in
        // their input order.
        return 0;
    }

    /**
     * Test if the first argument is a SendingBatch and the second is not.
     * @param one First batch.
     * @param two Second batch.
     * @return true if first is a Sending Batch and second is not, else false.
     */
    private static boolean hasFirstSendingBatch(final TrackerEvent one,
            final TrackerEvent two) {
        return one instanceof SendingBatch && !(two instanceof SendingBatch);
    }

    /**
     * Test if neither argument is a SendingBatch (SRT batches and shares).
     * @param one First batch.
     * @param two Second batch.
     * @return true if neither argument is a {@link SendingBatch}, else false.
     */
    private static boolean hasBothSRTBatches(final TrackerEvent one,
            final TrackerEvent two) {
        return !(one instanceof SendingBatch) && !(two instanceof SendingBatch);
    }

    /**
     * Test if the arguments are both SendingBatches.
     * @param one First batch.
     * @param two Second batch.
     * @return true if the arguments are both of type {@link SendingBatch}, else false.
     */
    private static boolean hasBothSendingBatches(final TrackerEvent one,
            final TrackerEvent two) {
        return one instanceof SendingBatch && two instanceof SendingBatch;
    }
}
