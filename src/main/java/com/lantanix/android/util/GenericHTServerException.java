/*
 * Wraps any exception as an HTServerException with code -1 and no message or title, logging the
 * root cause when it is built.
 */
package com.lantanix.android.util;

public class GenericHTServerException extends HTServerException {

    private static final long serialVersionUID = 1L;
    private static final String TAG = GenericHTServerException.class.getSimpleName();
    private Exception cause;

    public GenericHTServerException(Exception e) {
        // With code -1 and a null message, the superclass looks up the message for -1, while the
        // null title stays null.
        super(-1, null, null);
        Log.e(TAG, "GenericHTServerException was called. Root cause :" + e.toString(), e);
        this.cause = e;
    }

    @Override
    public Exception getCause() {
        return this.cause;
    }
}
