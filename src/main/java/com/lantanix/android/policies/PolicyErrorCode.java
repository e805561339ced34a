package com.lantanix.android.policies;

/**
 * Error codes of policies checker
 *
 */
public enum PolicyErrorCode {

    /**
     * Missing password for the resource that is protected by password
     */
    POLICY_MISSING_PASSWORD
}
