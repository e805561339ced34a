package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Policy class that defines common (de)serialization and the
 * binding between {@link Policy} subclasses and {@link MobCom.PolicyId}.
 * <p>
 * Instead of direclty extending {@link Policy}, consider extending one of its
 * intermediary classes:
 * <ul>
 * <li>{@link PolicySendControl PolicySendControl}
 * <li>etc.
 * </ul>
 */
public class Policy {

    /**
     * Key for the PolicyId enum name. serialize() writes it and getPolicyId() reads it, so
     * renaming it stops stored entries from loading.
     */
    private static final String PARAM_POLICY_ID = "policyId";

    /** Internal {@link MobCom.PolicyId} */
    private MobCom.PolicyId mPolicyId;

    /**
     * Default constructor
     * @param policyId Internal {@link MobCom.PolicyId}
     */
    Policy(MobCom.PolicyId policyId) {
        mPolicyId = policyId;
    }

    /**
     * Crates a new instance of a {@link Policy} object.
     * @param policy WS generated {@link MobCom.Policy} to be encapsulated
     */
    Policy(MobCom.Policy policy) {
        mPolicyId = policy.pid;
    }

    /**
     * @return Internal {@link MobCom.PolicyId}'s ordinal number
     */
    public final int getId() {
        // The ordinal follows the declaration order of PolicyId. Storage uses it as the entry key,
        // so reordering the enum changes every id.
        return mPolicyId.ordinal();
    }

    /**
     * Base implementation of de-serializing common member variables out of the
     * provided <code>itemJson</code> {@link JSONObject}.
     * @param itemJson non-null {@link JSONObject} instance
     * @throws JSONException If <code>itemJson</code> does not contain
     *         common member variables
     */
    void deserialize(JSONObject itemJson) throws JSONException {
        mPolicyId = getPolicyId(itemJson);
    }

    /**
     * Base implementation of serializing common member variables to the
     * provided <code>JSONObject</code>.
     * @param itemJson Output {@link JSONObject} instance to contain
     *        the {@link MobCom.PolicyId} and member variables
     * @throws JSONException On improper type of any of the member variables
     */
    void serialize(JSONObject itemJson) throws JSONException {
        // Stored by enum name, not ordinal, so stored JSON survives reordering. Renaming a
        // PolicyId constant makes valueOf() fail on read.
        itemJson.put(PARAM_POLICY_ID, mPolicyId.name());
    }

    //
    // Helper functions
    //

    static MobCom.PolicyId getPolicyId(JSONObject itemJson) throws JSONException {
        // getString() throws JSONException when the key is missing. valueOf() throws
        // IllegalArgumentException for a name that PolicyId does not have.
        return MobCom.PolicyId.valueOf(itemJson.getString(PARAM_POLICY_ID));
    }

    //
    // Object overrides
    //

    @Override
    public String toString() {
        return String.format("id:%d|policy:%s", getId(), mPolicyId.name());
    }
}
