package com.lantanix.android.policies.model;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.PolicyId;
import com.lantanix.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for creating Policy instances.
 * 
 */
public class PolicyFactory {

    private static final String TAG = PolicyFactory.class.getSimpleName();

    /** Binding between {@link PolicyId} and {@link Policy} subclasses */
    private static final Map<PolicyId, Class<? extends Policy>> mBindings =
            new HashMap<PolicyId, Class<? extends Policy>>();

    static {
        // Each bound class needs two constructors: a no-arg one for createDefaultPolicies() and
        // createFromJSON(), and one taking MobCom.Policy for createFromMobComPolicy(). A PolicyId
        // left out here makes every factory method throw IllegalArgumentException for it.
        mBindings.put(PolicySendControlVerifyRecipients.MOBCOM_POLICY_ID,
            PolicySendControlVerifyRecipients.class);
        mBindings.put(PolicySendControlExpiration.MOBCOM_POLICY_ID,
            PolicySendControlExpiration.class);
        mBindings.put(PolicySendControlReturnReceipt.MOBCOM_POLICY_ID,
            PolicySendControlReturnReceipt.class);
        mBindings.put(PolicySendControlPassword.MOBCOM_POLICY_ID,
            PolicySendControlPassword.class);
        mBindings.put(PolicyPinMaxAttempts.MOBCOM_POLICY_ID,
            PolicyPinMaxAttempts.class);
        mBindings.put(PolicyPinRequired.MOBCOM_POLICY_ID,
            PolicyPinRequired.class);
        mBindings.put(PolicyShareControlVRI.MOBCOM_POLICY_ID,
            PolicyShareControlVRI.class);
    }

    /**
     * @return {@link List} of default {@link Policy} instances
     *         that are bound to their respective {@link PolicyId}
     * @throws IllegalAccessException On error instatiating a {@link Policy}
     *         by reflection due to not using {@link Constructor#newInstance()}
     * @throws InvocationTargetException On an exception thrown by invoked
     *         {@link Constructor}
     * @throws InstantiationException On overall instantiation error
     * @throws NoSuchMethodException On missing constructor
     */
    public static List<Policy> createDefaultPolicies()
            throws IllegalAccessException, InvocationTargetException,
            InstantiationException, NoSuchMethodException {
        // Create a list of default policies
        List<Policy> defaultPolicies = new ArrayList<Policy>();
        // This iterates a HashMap, so the order of the returned list is unspecified. It holds
        // exactly one default per bound id.
        for (PolicyId policyId: mBindings.keySet()) {
            Class<? extends Policy> clazz =
                    PolicyFactory.getClassForPolicyId(policyId);

            // Create default policy
            try {
                // getDeclaredConstructor() also finds the package-private constructors the
                // subclasses declare. This factory is in the same package, so newInstance() may
                // call them.
                Constructor<? extends Policy> constructor =
                        clazz.getDeclaredConstructor();
                Policy policy = constructor.newInstance();
                defaultPolicies.add(policy);

            } catch (NoSuchMethodException e) {
                // Encountered a missing constructor, log and rethrow
                Log.e(TAG, String.format(
                        "Policy class must define default constructor: %s()",
                        clazz.getSimpleName()));
                // The rethrow aborts the whole list, so callers never get a partial set of
                // defaults.
                throw e;
            }
        }

        return defaultPolicies;
    }

    /**
     * Creates a new instance of {@link Policy}.
     * @param policyJson Non-<code>null</code> {@link JSONObject} instance
     * @return New instance of a {@link Policy} subclass
     * @throws JSONException On error getting specified field from JSON
     */
    public static Policy createFromJSON(JSONObject policyJson)
            throws JSONException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // Get PolicyId
        PolicyId policyId = Policy.getPolicyId(policyJson);

        // Find class for given policyId
        Class<? extends Policy> clazz =
                PolicyFactory.getClassForPolicyId(policyId);

        // Get default constructor and invoke
        try {
            Constructor<? extends Policy> constructor =
                    clazz.getDeclaredConstructor();
            // The no-arg constructor sets the defaults first, then deserialize() overwrites them.
            // A field missing from the JSON throws JSONException instead of keeping its default.
            Policy policy = constructor.newInstance();
            policy.deserialize(policyJson);
            return policy;

        } catch (NoSuchMethodException e) {
            // Encountered a missing constructor, log and rethrow
            Log.e(TAG, String.format(
                    "Policy class must define constructor: %s(%s)",
                    clazz.getSimpleName(), JSONObject.class.getSimpleName()));
            throw e;
        }
    }

    /**
     * Creates a new instance of {@link Policy}.
     * @param mobComPolicy Non-<code>null</code> {@link MobCom.Policy} instance
     * @return New instance of a {@link Policy} subclass
     * @throws IllegalAccessException On error creating instance via reflection
     *         due to not invoking {@link Constructor#newInstance()}
     * @throws InstantiationException On generic instantiation errors
     * @throws InvocationTargetException On errors during invocation
     * @throws NoSuchMethodException On missing constructor
     */
    public static Policy createFromMobComPolicy(
            MobCom.Policy mobComPolicy)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // Get PolicyId
        PolicyId policyId = mobComPolicy.pid;

        // Find class for given policyId
        Class<? extends Policy> clazz =
                PolicyFactory.getClassForPolicyId(policyId);

        // Get constructor and invoke
        try {
            // getDeclaredConstructor() matches parameter types exactly. The subclass constructor
            // must take MobCom.Policy itself, not the concrete MobCom subtype.
            Class<?>[] params = { MobCom.Policy.class };
            Constructor<? extends Policy> constructor =
                    clazz.getDeclaredConstructor(params);
            // If the object's runtime type does not fit the subclass's cast, the
            // ClassCastException inside the constructor surfaces as InvocationTargetException.
            return constructor.newInstance(mobComPolicy);

        } catch (NoSuchMethodException e) {
            // Encountered a missing constructor, log and rethrow
            Log.e(TAG,
                    String.format("Policy class must define constructor: %s(%s)",
                            clazz.getSimpleName(), MobCom.Policy.class.getName()));
            throw e;
        }
    }

    /**
     * Looks up the {@link Policy} class for the specified
     * <code>policyId</code>.
     * @param policyId Non-<code>null</code> {@link PolicyId} to get class
     * @return {@link Policy} class for the specified {@link PolicyId}
     * @throws IllegalArgumentException On missing class for specified id
     */
    private static Class<? extends Policy> getClassForPolicyId(PolicyId policyId) {
        // A null policyId also yields no binding here, so it ends in the IllegalArgumentException
        // below.
        Class<? extends Policy> policyClass = mBindings.get(policyId);
        if (policyClass == null) {
            throw new IllegalArgumentException(
                    "Policy class not found for id: " + policyId);
        } else {
            return policyClass;
        }
    }
}
