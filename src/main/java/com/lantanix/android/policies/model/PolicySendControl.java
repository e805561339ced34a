/*
 * Holds the enabled and user-override flags shared by send-control policies, on top of the policy
 * id kept by Policy. Values come either from a SendControlPolicy through the converting
 * constructor or from JSON through deserialize, and serialize writes them back under the same
 * keys, so a stored policy reads back the same. Each override calls super first, so the policyId
 * key is handled before the flags. toString adds no class name or brackets, leaving subclasses
 * such as PolicySendControlExpiration to wrap it.
 */
package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;
import com.lantanix.android.mobcom.MobCom.SendControlPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicySendControl extends Policy {

    /** Parameter name for <code>userOverride</code> */
    private static final String PARAM_USER_OVERRIDE = "userOverride";

    /** Parameter name for <code>IsEnabled</code> */
    private static final String PARAM_IS_ENABLED = "enabled";

    /**
     * Both flags start false when built from a policy id alone, since neither has an initializer.
     */
    protected boolean mUserOverride;

    protected boolean mEnabled;

    PolicySendControl(PolicyId policyId) {
        super(policyId);
    }

    /**
     * Constructor that converts a {@link SendControlPolicy} into a
     * {@link Policy}.
     * @param mobComPolicy Non-<code>null</code> {@link Policy} representation
     */
    PolicySendControl(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);

        // The cast throws ClassCastException if the given policy is not a SendControlPolicy.
        SendControlPolicy castedPolicy =
                (SendControlPolicy)mobComPolicy;
        mEnabled = castedPolicy.value;
        mUserOverride = castedPolicy.userOverride;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isUserOverride() {
        return mUserOverride;
    }

    //
    // Policy override
    //

    @Override
    void deserialize(JSONObject itemJson) throws JSONException {
        super.deserialize(itemJson);

        // deserialize members
        mEnabled = itemJson.getBoolean(PARAM_IS_ENABLED);
        // getBoolean throws JSONException when either key is missing, so the policy is not created
        // rather than falling back to false.
        mUserOverride = itemJson.getBoolean(PARAM_USER_OVERRIDE);
    }

    @Override
    void serialize(JSONObject itemJson) throws JSONException {
        super.serialize(itemJson);

        // Add member variables
        itemJson.put(PARAM_IS_ENABLED, mEnabled);
        itemJson.put(PARAM_USER_OVERRIDE, mUserOverride);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(super.toString());
        builder.append("|enabled:");
        builder.append(mEnabled);
        builder.append("|override:");
        builder.append(mUserOverride);

        return builder.toString();
    }
}
