/*
 * Holds a native lock handle; close() releases it once and zeroes it, so repeat calls do nothing.
 */
package com.lantanix.android.mobcom;

public class SharedLock
{
    private long nativeLock;

    public SharedLock(long nativeLock) {
        this.nativeLock = nativeLock;
    }

    public void close() {
        if (nativeLock != 0L) {
            innerClose(nativeLock);
            nativeLock = 0L;
        }
    }

    private native void innerClose(long nativeSharedLock);
}
