package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;
import com.lantanix.android.mobcom.MobCom.ShareControlPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PolicyShareControlVRI} encapsulates the <em>Share VRI</em>
 * policy.
 * <p>
 */
public class PolicyShareControlVRI extends Policy {

    /**
     * Same key names as PolicySendControl, but this class extends Policy directly, so its flags
     * and defaults are its own.
     */
    private static final String PARAM_IS_ENABLED = "enabled";

    /** Parameter name for <code>userOverride</code> */
    private static final String PARAM_USER_OVERRIDE = "userOverride";

    /** Application default <code>mUserOverride</code> */
    private static final boolean DEFAULT_USER_OVERRIDE = false;

    /** Application default <code>mEnabled</code> */
    private static final boolean DEFUALT_IS_ENABLED = true;

    /** Application default <code>userOverride</code> */
    private boolean mUserOverride = DEFAULT_USER_OVERRIDE;

    /** Application default <code>enabled</code> */
    private boolean mEnabled = DEFUALT_IS_ENABLED;

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.ShareVRIPolicy;

    /**
     * Default constructor.<br>
     * Polulates the application defaults.
     */
    PolicyShareControlVRI() {
        // Defaults: enabled true, userOverride false. This differs from PolicySendControl, where
        // both start false.
        super(PolicyShareControlVRI.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link ShareControlPolicy} into a
     * {@link PolicyShareControlVRI}.
     * @param mobComPolicy Non-<code>null</code> {@link ShareControlPolicy}
     *        policy instance
     */
    PolicyShareControlVRI(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);

        // Throws ClassCastException if the object is not a ShareControlPolicy.
        ShareControlPolicy castedPolicy =
                (ShareControlPolicy)mobComPolicy;
        mUserOverride = castedPolicy.userOverride;
        mEnabled = castedPolicy.value;
    }

    //
    // Accessors
    //

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isUserOverride() {
        return mUserOverride;
    }

    //
    // Policy overrides
    //

    @Override
    void deserialize(JSONObject itemJson) throws JSONException {
        super.deserialize(itemJson);

        // Both keys are required. A missing one throws JSONException, and the defaults do not fill
        // the gap.
        mEnabled = itemJson.getBoolean(PARAM_IS_ENABLED);
        mUserOverride = itemJson.getBoolean(PARAM_USER_OVERRIDE);
    }

    @Override
    void serialize(JSONObject itemJson) throws JSONException {
        super.serialize(itemJson);

        itemJson.put(PARAM_IS_ENABLED, mEnabled);
        // serialize() and deserialize() must use the same keys, or a stored entry cannot be read
        // back.
        itemJson.put(PARAM_USER_OVERRIDE, mUserOverride);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append('[');
        builder.append(super.toString());
        builder.append("|enabled:");
        builder.append(mEnabled);
        builder.append("|override:");
        builder.append(mUserOverride);
        builder.append(']');

        return builder.toString();
    }
}
