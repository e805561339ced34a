package com.lantanix.android.util;

import android.content.Context;
import android.os.SystemClock;

import com.lantanix.android.Common;

/**
 * Remembers when the app's screens last left the foreground (or the passcode was last entered),
 * so a logged-in user with a passcode is asked for it again after LOCK_DELAY_MS away, and on the
 * first screen after the process starts.
 */
public class PasscodeTimer {
    private static final long LOCK_DELAY_MS = 30 * 1000;
    private static final PasscodeTimer instance = new PasscodeTimer();

    /**
     * SystemClock.elapsedRealtime() of the last stop; 0 until the first one.
     */
    private long stopTime = 0;

    private PasscodeTimer() {
    }

    public static PasscodeTimer getInstance() {
        return instance;
    }

    public synchronized void setStopTime() {
        stopTime = SystemClock.elapsedRealtime();
    }

    public synchronized boolean shouldLock(Context context) {
        return Common.isLoggedIn(context) && Common.isSetPasscode(context)
                && (stopTime == 0 || SystemClock.elapsedRealtime() - stopTime > LOCK_DELAY_MS);
    }
}
