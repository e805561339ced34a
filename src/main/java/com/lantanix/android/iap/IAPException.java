/*
 * Defines the checked exception the in-app purchase code throws, carrying an ErrorCode that names
 * which billing stage failed, so callers can branch on the code rather than parse a message.
 */
package com.lantanix.android.iap;

public class IAPException extends Exception {

    public enum ErrorCode {
        // general
        GENERAL_ERROR,
        // product inventory
        PLAY_INVENTORY_FETCH_FAILURE,
        PRODUCT_PURCHASE_CONSUME_ERROR,
        // purchase
        PURCHASE_FLOW_INITIALIZATION_FAILURE,
        PURCHASE_FLOW_UNKNOWN_PRODUCT_TYPE,
        PURCHASE_FLOW_FAILURE_USER_CANCELLED,
        PURCHASE_FLOW_FAILURE_BILLING_UNAVAILABLE,
        PURCHASE_FLOW_UNKNOWN_ERROR,
        PURCHASE_FLOW_FAILURE_ITEM_UNAVAILABLE,
        PURCHASE_FLOW_FAILURE_DEVELOPER_ERROR,
        PURCHASE_FLOW_FAILURE_ITEM_ALREADY_OWNED,
        PURCHASE_FLOW_FAILURE_ITEM_NOT_OWNED,
        BAD_RESPONSE,
        VERIFICATION_FAILED,
        UNKNOWN_PURCHASE_RESPONSE,
        MISSING_TOKEN,
        SUBSCRIPTIONS_NOT_AVAILABLE,
        PURCHASE_DEVELOPER_PAYLOAD_VERIFICATION_FAILURE,
        IAB_HELPER_SETUP_FAILURE;
    }

    /**
     * Set by both constructors and never null-checked, so it may be null if a caller passes null.
     */
    private final ErrorCode mErrorCode;

    /**
     * Builds an exception with no message or cause; only the error code describes the failure.
     */
    public IAPException(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * The cause must be non-null, because its message is read to become this exception's message.
     */
    public IAPException(ErrorCode errorCode, Throwable cause) {
        super(cause.getMessage(), cause);
        mErrorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

}
