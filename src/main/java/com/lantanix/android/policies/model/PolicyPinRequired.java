package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PinRequiredPolicy;
import com.lantanix.android.mobcom.MobCom.PolicyId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PolicyPinRequired} encapsulates the <em>Is Pin Required</em>
 * policy.
 * <p>
 */
public class PolicyPinRequired extends Policy {

    /**
     * JSON key for the flag. Renaming it breaks loading of stored entries.
     */
    private static final String PARAM_PIN_REQUIRED = "pinRequired";

    /** Application default <code>pinRequired</code> */
    private static final boolean DEFAULT_PIN_REQUIRED = false;

    /** Application default <code>pinRequired</code> */
    private boolean mPinRequired = DEFAULT_PIN_REQUIRED;

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.PinRequiredPolicy;

    /**
     * Default constructor.<br>
     * Polulates the application defaults.
     */
    PolicyPinRequired() {
        // Leaves mPinRequired false, the application default.
        super(PolicyPinRequired.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link PinRequiredPolicy} into a
     * {@link PolicyPinRequired}.
     * @param mobComPolicy Non-<code>null</code> {@link PinRequiredPolicy}
     *        policy instance
     */
    PolicyPinRequired(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);

        // Throws ClassCastException if the object is not a PinRequiredPolicy.
        PinRequiredPolicy castedPolicy =
                (PinRequiredPolicy)mobComPolicy;
        mPinRequired = castedPolicy.value;
    }

    //
    // Policy overrides
    //

    @Override
    void deserialize(JSONObject itemJson) throws JSONException {
        super.deserialize(itemJson);

        // getBoolean() accepts a boolean or the strings "true"/"false" in any case. Anything else,
        // or a missing key, throws JSONException.
        mPinRequired = itemJson.getBoolean(PARAM_PIN_REQUIRED);
    }

    @Override
    void serialize(JSONObject itemJson) throws JSONException {
        super.serialize(itemJson);

        itemJson.put(PARAM_PIN_REQUIRED, mPinRequired);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append('[');
        builder.append(super.toString());
        builder.append("|pinRequired:");
        builder.append(mPinRequired);
        builder.append(']');

        return builder.toString();
    }

    //
    // Accessors
    //

    public boolean isPinRequired() {
        return mPinRequired;
    }
}
