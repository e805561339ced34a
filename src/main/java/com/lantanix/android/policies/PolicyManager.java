package com.lantanix.android.policies;

import android.content.Context;

import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.policies.model.Policy;
import com.lantanix.android.policies.model.PolicyFactory;
import com.lantanix.android.policies.model.SharedPreferencesPolicyStorage;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.MobComErrorMsg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Responsible for constructing Policies based on received data from server
 * <p/>
 * For every PolicyType there should be exactly one Policy class.
 * Every Policy needs to implement {@link Policy}
 * <p/>
 * Provide easy access to Policies through {@link #getPolicy(Class)} method.
 * Default Policies before loading from server.
 * Prepare set of policies in case of user is not logged in during startup
 * <p/>
 * Related with:
 * <ul>
 * <li>SharedPreferences for storing Policies</li>
 *
 * </ul>
 *
 */
public class PolicyManager {

    private static final String TAG = PolicyManager.class.getSimpleName();
    /**
     * Built eagerly when the class loads, so the application context must already exist. An
     * IllegalStateException from the constructor surfaces as ExceptionInInitializerError.
     */
    private static final PolicyManager sInstance = new PolicyManager(HTApplication.getAppContext());
    /**
     * Copy-on-write lets listeners be added or removed while updatePolicies iterates on the
     * storage thread, without a lock.
     */
    private final Set<IOnPolicyChangeListener> mListeners = new CopyOnWriteArraySet<IOnPolicyChangeListener>();

    /**
     * Map not sorted by insert
     */
    private final Map<Class<? extends Policy>, Policy> mPolicies = new HashMap<Class<? extends Policy>, Policy>();

    private final Context mContext;
    private final AsyncPolicyStorageExecutor mStorageExecutor;

    private MobCom.MCPolicyCB mMobComPolicyCallback = new MobCom.MCPolicyCB() {
        @Override
        public void onMCPolicyComplete(List<MobCom.Policy> mobComPolicies, int errorCode, String errorMessage, String errorTitle) {
            // An empty message is replaced with the text for the code, for logging only.
            String msg = errorMessage;
            if (errorCode != 0 && errorMessage.isEmpty()) {
                msg = MobComErrorMsg.getErrorMsg(errorCode);
            }
            Log.d(TAG, String.format("onMCPolicyComplete: errorCode:%d errorMsg:%s", errorCode, msg));
            // On error nothing is stored or changed, and listeners are not notified.
            if (errorCode == 0) {
                storePolicies(mobComPolicies, mStorageCallback);
            }
        }
    };

    private AsyncPolicyStorageExecutor.IPolicyStorageCallback mStorageCallback = new AsyncPolicyStorageExecutor.IPolicyStorageCallback() {
        @Override
        public void onPoliciesStored(AsyncPolicyStorageExecutor sender, List<Policy> policies) {
            updatePolicies(policies);
        }

        @Override
        public void onPoliciesLoaded(AsyncPolicyStorageExecutor sender, List<Policy> policies) {
            updatePolicies(policies);
        }
    };

    /**
     * Creates default policies and then loads the previously stored ones.
     *
     * @throws java.lang.IllegalStateException when policies has not been created
     */
    private PolicyManager(Context context) {
        mContext = context;
        // Defaults go into memory first so getPolicy returns a value at once. Stored policies
        // replace them when the asynchronous load finishes.
        createDefaultPolicies();

        final IPolicyStorage storage = new SharedPreferencesPolicyStorage(context);
        mStorageExecutor = new AsyncPolicyStorageExecutor(storage);
        mStorageExecutor.loadPolicies(mStorageCallback);
    }

    public static PolicyManager getInstance() {
        return sInstance;
    }

    /**
     * Provide Policy for given Policy class
     *
     * @param policyClass for getting {@link Policy}
     * @return {@link Policy} represented by policyClass
     */
    public synchronized <T extends Policy> T getPolicy(Class<T> policyClass) {
        // Lookup is by exact class, because values are keyed by policy.getClass(). Passing a
        // superclass or interface returns null.
        return (T) mPolicies.get(policyClass);
    }

    /**
     * Refresh all policies.
     * Receiving new policies from server.
     * Update existing values of Policies.
     */
    public void refreshAllPolicies() {
        EnumSet<MobCom.PolicyType> types = EnumSet.allOf(MobCom.PolicyType.class);
        Log.d(TAG, "Refreshing all policies: " + types);
        MobComHolder.getMobComInst().getPolicies(mMobComPolicyCallback, types);
    }

    /**
     * Refresh all policies and after that notify listener {@link IPolicyRefreshCallback}
     *
     * @param callback for notifying
     */
    public void refreshAllPolicies(final IPolicyRefreshCallback callback) {
        EnumSet<MobCom.PolicyType> types = EnumSet.allOf(MobCom.PolicyType.class);
        Log.d(TAG, "Refreshing all policies: " + types);
        MobComHolder.getMobComInst().getPolicies(new MobCom.MCPolicyCB() {
            @Override
            public void onMCPolicyComplete(List<MobCom.Policy> policies, int errorCode, String errorMessage, String errorTitle) {
                if (errorCode == 0) {
                    // Stored, then applied to memory, then reported, all on the storage executor's
                    // thread.
                    storePolicies(policies, new AsyncPolicyStorageExecutor.IPolicyStorageCallback() {
                        @Override
                        public void onPoliciesStored(AsyncPolicyStorageExecutor sender, List<Policy> policies) {
                            updatePolicies(policies);
                            // Called without a null check, so callback must not be null.
                            callback.onPolicyRefreshSuccess(policies);
                        }

                        @Override
                        public void onPoliciesLoaded(AsyncPolicyStorageExecutor sender, List<Policy> policies) {
                        }
                    });
                } else {
                    // The server message is passed unchanged here, with no substitute for an empty
                    // message.
                    callback.onPolicyRefreshError(new HTServerException(errorCode, errorMessage, errorTitle));
                }
            }
        }, types);
    }

    /**
     * Refresh only policy represented by policyType
     *
     * @param policyType for getting {@link Policy}
     */
    public void refreshPolicy(MobCom.PolicyType policyType) {
        // policyType must not be null; EnumSet.of rejects null.
        EnumSet<MobCom.PolicyType> type = EnumSet.of(policyType);
        Log.d(TAG, "Refreshing policy: " + type);
        MobComHolder.getMobComInst().getPolicies(mMobComPolicyCallback, type);
    }

    /**
     * Refresh only policies represented by policyType params
     *
     * @param policyTypes used to refresh {@link Policy}
     */
    public void refreshPolicies(EnumSet<MobCom.PolicyType> policyTypes) {
        Log.d(TAG, "Refreshing policies: " + policyTypes);
        MobComHolder.getMobComInst().getPolicies(mMobComPolicyCallback, policyTypes);
    }

    /**
     * Used internally for storing only valid policies
     */
    private void storePolicies(List<MobCom.Policy> mobComPolicies, AsyncPolicyStorageExecutor.IPolicyStorageCallback policyStorageCallback) {
        List<Policy> policies = new ArrayList<Policy>();
        // A null list stores nothing but still reaches the storage callback, so listeners are
        // notified with an empty list.
        if (mobComPolicies != null) {
            for (MobCom.Policy mobComPolicy : mobComPolicies) {
                try {
                    Policy policy = PolicyFactory.createFromMobComPolicy(mobComPolicy);
                    Log.d(TAG, "Policy received: " + policy);
                    policies.add(policy);
                } catch (Throwable e) {
                    Log.e(TAG, String.format("Error create policy for:%s error:%s", mobComPolicy, e));
                }
            }
        }
        // The callback runs on the executor thread, not the caller's.
        mStorageExecutor.storePolicies(policies, policyStorageCallback);
    }

    /**
     * Add listener of Policies changes
     *
     * @param listener for change event
     */
    public void addOnPolicyChangeListener(IOnPolicyChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove listener
     *
     * @param listener to remove
     */
    public void removeOnPolicyChangeListener(IOnPolicyChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Create list of default policies and store them in Shared Preferences storage.
     * The in memory values are replaced once the storage reports them as stored.
     */
    public void restoreDefaultPolicies() {
        Log.d(TAG, "Restoring default policies");
        try {
            List<Policy> defaultPolicies = PolicyFactory.createDefaultPolicies();
            // In-memory values change only when the store callback fires, after any earlier queued
            // load or store has finished.
            mStorageExecutor.storePolicies(defaultPolicies, mStorageCallback);
        } catch (Throwable e) {
            Log.e(TAG, "Error restoring default policies: " + e);
            // Failure is rethrown to the caller as IllegalStateException; nothing has been stored.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Create list of default policies and update in memory values
     * Used during create PolicyManager
     */
    private void createDefaultPolicies() {
        try {
            List<Policy> defaultPolicies = PolicyFactory.createDefaultPolicies();
            for (Policy policy : defaultPolicies) {
                Log.d(TAG, "Default policy: " + policy);
                // Keyed by concrete class, so a later policy of the same class replaces the
                // earlier one.
                mPolicies.put(policy.getClass(), policy);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error creating default policies: " + e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replace current policies with new values. This will update {@link #mPolicies} map
     */
    private void updatePolicies(List<Policy> policies) {
        if (policies == null) {
            policies = new ArrayList<Policy>();
        }
        // The lock covers only the map writes. Listeners run outside it on the storage thread and
        // receive only the changed policies, not the full set.
        synchronized (this) {
            for (Policy policy : policies) {
                mPolicies.put(policy.getClass(), policy);
            }
        }
        for (IOnPolicyChangeListener listener : mListeners) {
            listener.onPolicyChange(PolicyManager.this, policies);
        }
    }
}
