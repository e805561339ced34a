package com.lantanix.android.service;

import com.lantanix.android.NetworkStateHolder;

/**
 * A simple implementation of NetworkStateListener that will pause services when we lose Internet
 * access and resume them when we get it back. Only one instance is registered.
 */
public class ServiceNetworkStateListener implements NetworkStateHolder.NetworkStateListener {
    /**
     * Only one instance is ever kept. A second register call finds it and does nothing.
     */
    private static ServiceNetworkStateListener inst = null;

    /**
     * Call this to start Services having their Download/Upload/Send Queues sensitive to changes
     * in the underlying network state.
     * If called twice, the second time is no-op.
     */
    public static void register() {
        if (inst == null) {
            inst = new ServiceNetworkStateListener();
            NetworkStateHolder.registerListener(inst);
        }
    }


    /**
     * Simply forward any changes to all 3 services.
     */
    @Override
    public void onNetworkConnectionChanged(boolean networkAvailable) {
        // Each service decides for itself through its own start command whether to keep running or
        // stop.
        if (networkAvailable) {
            DownloadService.resume();
            SendService.resume();
            UploadService.resume();
        } else {
            DownloadService.pause();
            SendService.pause();
            UploadService.pause();
        }
    }
}
