package com.lantanix.android.ui.iap;

import android.content.Intent;

/**
 * Receives activity results forwarded by an IAPActivityResultDispatcher. The arguments are passed
 * on exactly as the activity received them.
 */
public interface IAPActivityResultReceiver {

    /**
     * Delivers the result of an activity's life-cycle callback.
     *
     * @param requestCode {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @param resultCode {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @param data {@link Activity#onActivityResult(int, int, android.content.Intent)}
     */
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data);

}
