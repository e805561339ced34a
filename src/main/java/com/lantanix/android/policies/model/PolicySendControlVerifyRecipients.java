package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;

/**
 * {@link PolicySendControlVerifyRecipients} encapsulates the <em>Verify Recipients</em>
 * send control policy.
 * <p>
 */
public class PolicySendControlVerifyRecipients extends PolicySendControl {

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.SendVRIPolicy;

    /**
     * Default constructor.<br>
     * Populates the application defaults.
     */
    PolicySendControlVerifyRecipients() {
        super(PolicySendControlVerifyRecipients.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link MobCom.SendControlPolicy} into a
     * {@link PolicySendControlVerifyRecipients}.
     * @param mobComPolicy Non-<code>null</code> {@link MobCom.SendControlPolicy}
     *        policy instance
     */
    PolicySendControlVerifyRecipients(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append('[');
        builder.append(super.toString());
        builder.append(']');

        return builder.toString();
    }
}
