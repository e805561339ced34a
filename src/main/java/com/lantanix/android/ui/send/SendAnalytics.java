package com.lantanix.android.ui.send;

import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.analytics.Events;
import com.lantanix.android.mobcom.MobCom;

/**
 * Analytics events of the send composer.
 */
public class SendAnalytics {

    /**
     * Tracks the send press, and the message edit when the message differs from the first one set.
     */
    public static void sendAnalyticsDataOnSendOperation(SendOperationData sendOperationData) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.trackEvent(Events.EVENT_SEND_PRESS);
        String message = sendOperationData.getMessage();
        if (message != null && !message.equals(sendOperationData.getInitialMessage())) {
            analyticsManager.trackEvent(Events.EVENT_SEND_EDIT_MESSAGE);
        }
    }

    /**
     * Tracks a successful send, then hands every state change to the wrapped callback and returns
     * its answer.
     */
    public static class AnalyticsSendStateCbWrapper implements MobCom.MCSendStateCB {
        private final MobCom.MCSendStateCB mWrappedCb;

        public AnalyticsSendStateCbWrapper(MobCom.MCSendStateCB wrappedCb) {
            mWrappedCb = wrappedCb;
        }

        @Override
        public boolean onMCSendState(MobCom.SendingBatch batch, int errCode, String errDetails) {
            if (batch.state == MobCom.SendState.Completed && errCode == 0) {
                AnalyticsManager.getInstance().trackEvent(Events.EVENT_SEND_SUCCESS);
            }
            return mWrappedCb.onMCSendState(batch, errCode, errDetails);
        }
    }
}
