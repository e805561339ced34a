package com.lantanix.android.policies;

/**
 * Unchecked exception for Policies checker, carrying a {@link PolicyErrorCode}.
 *
 */
public class PolicyException extends RuntimeException {

    private PolicyErrorCode errorCode;

    /**
     * No message is passed to the superclass, so getMessage() returns null; the cause is only in
     * getErrorCode().
     */
    public PolicyException(PolicyErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public PolicyErrorCode getErrorCode() {
        return errorCode;
    }
}
