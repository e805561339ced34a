package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;

/**
 * {@link PolicySendControlReturnReceipt} encapsulates the <em>Return Receipt</em>
 * send control policy.
 * <p>
 */
public class PolicySendControlReturnReceipt extends PolicySendControl {

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.SendReturnReceiptPolicy;

    /**
     * Default constructor.<br>
     * Populates the application defaults.
     */
    PolicySendControlReturnReceipt() {
        super(PolicySendControlReturnReceipt.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link MobCom.SendControlPolicy} into a
     * {@link PolicySendControlReturnReceipt}.
     * @param mobComPolicy Non-<code>null</code> {@link MobCom.SendControlPolicy}
     *        policy instance
     */
    PolicySendControlReturnReceipt(MobCom.Policy mobComPolicy) {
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
