// Stands in for libMobCom's shared lock (com.lantanix.android.mobcom.SharedLock's native
// innerClose): the handle names a transfer queue's lock, held since getQueueLock, which close releases.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.SharedLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

@Implements(value = SharedLock.class, isInAndroidSdk = false)
public class ShadowSharedLock {
    private static final Map<Long, ReentrantLock> HELD = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    /** Takes the lock; the handle for a SharedLock. */
    static long hold(ReentrantLock lock) {
        lock.lock();
        long handle = NEXT.incrementAndGet();
        HELD.put(handle, lock);
        return handle;
    }

    @Implementation
    protected void innerClose(long nativeSharedLock) {
        HELD.remove(nativeSharedLock).unlock();
    }
}
