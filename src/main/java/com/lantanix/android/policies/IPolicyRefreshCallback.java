package com.lantanix.android.policies;

import com.lantanix.android.policies.model.Policy;
import com.lantanix.android.util.HTServerException;

import java.util.List;

/**
 * Notify after refreshing all policies and fail or success
 *
 */
public interface IPolicyRefreshCallback {

    /**
     * Inform about success result of refreshing policies
     * @param policies new refreshed policies
     */
    void onPolicyRefreshSuccess(List<Policy> policies);

    /**
     * Inform about error during refreshing policies
     *
     * @param exception Error received during refreshing policies
     */
    void onPolicyRefreshError(HTServerException exception);
}
