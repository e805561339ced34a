package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.FileExpirationSendControlPolicy;
import com.lantanix.android.mobcom.MobCom.PolicyId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PolicySendControlExpiration} encapsulates the <em>File
 * Expiration</em> policy.
 * <p>
 */
public class PolicySendControlExpiration extends PolicySendControl {

    /**
     * JSON key for the expiration. Renaming it breaks loading of stored entries.
     */
    private static final String PARAM_EXPIRATION = "expiration";

    /** Undefined <code>expiration</code> */
    public static final long EXPIRATION_UNDEFINED = -1;

    /** Application default <code>expiration</code> */
    private long mExpiration = EXPIRATION_UNDEFINED;

    /** {@link PolicyId} that corresponds to this {@link Policy}  */
    static final PolicyId MOBCOM_POLICY_ID = PolicyId.SendFileExpirationPolicy;

    /**
     * Default constructor.<br>
     * Polulates the application defaults.
     */
    PolicySendControlExpiration() {
        // Defaults: enabled and userOverride false, expiration EXPIRATION_UNDEFINED (-1).
        super(PolicySendControlExpiration.MOBCOM_POLICY_ID);
    }

    /**
     * Constructor that converts a {@link FileExpirationSendControlPolicy}
     * into a {@link PolicySendControlExpiration}.
     * @param mobComPolicy Non-<code>null</code> {@link FileExpirationSendControlPolicy}
     *        policy instance
     */
    PolicySendControlExpiration(MobCom.Policy mobComPolicy) {
        super(mobComPolicy);

        // By this point PolicySendControl has already cast the same object to SendControlPolicy,
        // so both casts must succeed.
        FileExpirationSendControlPolicy castedPolicy =
                (FileExpirationSendControlPolicy)mobComPolicy;
        mExpiration = castedPolicy.value;
    }

    //
    // Accessors
    //

    public long getExpirationInMinutes() {
        // Returns the value as received from MobCom or JSON, without unit conversion. It is -1
        // when unset, so callers get EXPIRATION_UNDEFINED rather than a duration.
        return mExpiration;
    }

    //
    // PolicySendControl overrides
    //

    @Override
    void deserialize(JSONObject itemJson) throws JSONException {
        super.deserialize(itemJson);

        // getLong() does no range check; a stored -1 reads back as EXPIRATION_UNDEFINED.
        mExpiration = itemJson.getLong(PARAM_EXPIRATION);
    }

    @Override
    void serialize(JSONObject itemJson) throws JSONException {
        super.serialize(itemJson);

        itemJson.put(PARAM_EXPIRATION, mExpiration);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append('[');
        builder.append(super.toString());
        builder.append(":expiration:");
        builder.append(mExpiration);
        builder.append(']');

        return builder.toString();
    }
}
