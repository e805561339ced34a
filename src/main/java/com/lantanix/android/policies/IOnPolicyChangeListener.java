package com.lantanix.android.policies;

import com.lantanix.android.policies.model.Policy;

import java.util.List;

/**
 * Notify when Policy is changed.
 *
 */
public interface IOnPolicyChangeListener {

    /**
     * Inform that policies change. Policies can be changed if policies were refreshed during {@link PolicyManager#refreshAllPolicies()} etc
     *
     * @param sender   Source of the notification
     * @param policies changed policies
     */
    void onPolicyChange(PolicyManager sender, List<Policy> policies);
}
