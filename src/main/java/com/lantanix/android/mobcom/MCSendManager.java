/*
 * Declares native (JNI) entry points for queued MobCom.SendingBatch items, matching the download
 * and upload managers: each item is added whole, then cancelled, paused or resumed by its unique
 * ID string. Queues chosen by MobCom.QueueType expose a count, indexed items and a SharedLock.
 */
package com.lantanix.android.mobcom;

public class MCSendManager
{
    public native void               addSend(MobCom.SendingBatch send);
    public native void               cancelSend(String uniqueID);
    public native void               pauseSend(String uniqueID);
    public native void               resumeSend(String uniqueID);
    public native void               pause();
    public native void               resume();
    public native void               addObserver(MobCom.MCSendProgressCB progressCB, MobCom.MCSendStateCB stateCB);
    public native void               removeObserver();
    public native int                numOfItems(MobCom.QueueType queueType);
    public native void               removeItemFromCompletedQueue(String uniqueID);
    public native void               clearCompletedQueue();
    public native SharedLock         getQueueLock(MobCom.QueueType queueType);
    public native MobCom.SendingBatch getItemAt(int i, MobCom.QueueType queueType);
}
