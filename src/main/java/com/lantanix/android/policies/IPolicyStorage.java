package com.lantanix.android.policies;

import com.lantanix.android.policies.model.Policy;

import java.util.List;

/**
 * Used to handle policy storing and loading operation
 *
 */
public interface IPolicyStorage {

    /**
     * Load all policies
     *
     * @return Loaded policies
     * @throws java.lang.IllegalStateException if any exception during load process
     */
    List<Policy> load() throws IllegalStateException;

    /**
     * Storing the policy
     *
     * @param policy to store
     * @throws java.lang.IllegalArgumentException if any exception during store process
     */
    void store(Policy policy) throws IllegalArgumentException;
}
