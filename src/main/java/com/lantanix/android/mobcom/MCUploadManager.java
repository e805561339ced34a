/*
 * Declares native (JNI) entry points for queued MobCom.UploadingFile items: each item is added
 * whole, then cancelled, paused or resumed by its unique ID string, while pause and resume take no
 * ID. Queues chosen by MobCom.QueueType expose a count, indexed items and a SharedLock.
 */
package com.lantanix.android.mobcom;

public class MCUploadManager
{
    public native void                  addUpload(MobCom.UploadingFile upload);
    public native void                  cancelUpload(String uniqueID);
    public native void                  pauseUpload(String uniqueID);
    public native void                  resumeUpload(String uniqueID);
    public native void                  pause();
    public native void                  resume();
    public native void                  addObserver(MobCom.MCUploadProgressCB progressCB, MobCom.MCUploadStateCB stateCB);
    public native void                  removeObserver();
    public native int                   numOfItems(MobCom.QueueType queueType);
    public native void                  removeItemFromCompletedQueue(String uniqueID);
    public native void                  clearCompletedQueue();
    public native SharedLock            getQueueLock(MobCom.QueueType queueType);
    /**
     * Takes the same MobCom.QueueType selector as numOfItems and getQueueLock.
     */
    public native MobCom.UploadingFile  getItemAt(int i, MobCom.QueueType queueType);
}
