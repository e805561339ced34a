package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;

/**
 * {@link PolicySendControlPassword} encapsulates the <em>Password Protect</em>
 * send control policy.
 * <p>
 */
public class PolicySendControlPassword extends PolicySendControl {

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.SendPasswordProtectPolicy;

    /**
     * Default constructor.<br>
     * Populates the application defaults.
     */
    PolicySendControlPassword() {
        super(PolicySendControlPassword.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link MobCom.SendControlPolicy} into a
     * {@link PolicySendControlPassword}.
     * @param mobComPolicy Non-<code>null</code> {@link MobCom.SendControlPolicy}
     *        policy instance
     */
    PolicySendControlPassword(MobCom.Policy mobComPolicy) {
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
