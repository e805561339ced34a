package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PinMaxAttemptsPolicy;
import com.lantanix.android.mobcom.MobCom.PolicyId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PolicyPinMaxAttempts} encapsulates the <em>Pin Max Attempts</em>
 * policy
 * <p>
 */
public class PolicyPinMaxAttempts extends Policy {

    /**
     * JSON key for the value. Changing it makes previously stored entries fail to deserialize.
     */
    private static final String PARAM_PIN_MAX_ATTEMPTS = "pinMaxAttempts";

    /** Application default number of max pin attempts */
    private static final int DEFAULT_PIN_MAX_ATTEMPTS = 5;

    /** Application default <code>pinMaxAttempts</code> */
    private int mPinMaxAttempts = DEFAULT_PIN_MAX_ATTEMPTS;

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.PinMaxAttemptsPolicy;

    /**
     * Default constructor.<br>
     * Polulates the application defaults.
     */
    PolicyPinMaxAttempts() {
        // Used by the factory for defaults and before deserialize(), so mPinMaxAttempts starts at
        // 5.
        super(PolicyPinMaxAttempts.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link PinMaxAttemptsPolicy} into a
     * {@link PolicyPinMaxAttempts}.
     * @param mobComPolicy Non-<code>null</code> {@link PinMaxAttemptsPolicy}
     *        policy instance
     */
    PolicyPinMaxAttempts(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);

        // Throws ClassCastException if the pid maps to this class but the object is another MobCom
        // type.
        PinMaxAttemptsPolicy castedPolicy =
                (PinMaxAttemptsPolicy)mobComPolicy;
        mPinMaxAttempts = castedPolicy.value;
    }

    //
    // Policy overrides
    //

    @Override
    void deserialize(JSONObject itemJson) throws JSONException {
        // The base reads policyId first and throws if it is missing.
        super.deserialize(itemJson);

        // getInt() throws when the key is absent or not numeric. There is no range check, so 0 or
        // a negative count is kept as is.
        mPinMaxAttempts = itemJson.getInt(PARAM_PIN_MAX_ATTEMPTS);
    }

    @Override
    void serialize(JSONObject itemJson) throws JSONException {
        super.serialize(itemJson);

        itemJson.put(PARAM_PIN_MAX_ATTEMPTS, mPinMaxAttempts);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append('[');
        builder.append(super.toString());
        builder.append("|maxPinAttempts:");
        builder.append(mPinMaxAttempts);
        builder.append(']');

        return builder.toString();
    }

    //
    // Accessors
    //

    public int getPinMaxAttempts() {
        return mPinMaxAttempts;
    }
}
