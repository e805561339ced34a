/*
 * Declares native (JNI) entry points for queued MobCom.DownloadFile items: each item is added
 * whole, then cancelled, paused or resumed by its unique ID string, while pause and resume take no
 * ID. Queues chosen by MobCom.QueueType expose a count, indexed items and a SharedLock.
 */
package com.lantanix.android.mobcom;

public class MCDownloadManager
{
    public native void                addDownload(MobCom.DownloadFile download);
    public native void                cancelDownload(String uniqueID);
    public native void                pauseDownload(String uniqueID);
    public native void                resumeDownload(String uniqueID);
    public native void                pause();
    public native void                resume();
    /**
     * Registers the progress and state callbacks together as one pair.
     */
    public native void                addObserver(MobCom.MCDownloadProgressCB progressCB, MobCom.MCDownloadStateCB stateCB);
    public native void                removeObserver();
    public native int                 numOfItems(MobCom.QueueType queueType);
    public native void                removeItemFromCompletedQueue(String uniqueID);
    public native void                clearCompletedQueue();
    public native SharedLock          getQueueLock(MobCom.QueueType queueType);
    public native MobCom.DownloadFile getItemAt(int i, MobCom.QueueType queueType);
}
