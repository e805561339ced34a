/*
 * Fans out transfer events to listeners registered either for one item, keyed by a unique id
 * string, or for the whole queue, and keeps per-item byte counts so queue listeners see aggregate
 * progress. A progress update first goes to the item's listeners, then is recorded and summed for
 * queue listeners. Completion marks the item done and, once every tracked item has progress equal
 * to total, clears the history and fires queue completion. itemInQueue seeds pending items so
 * totals include work not yet started. Maps and sets are concurrent collections, and registration
 * and removal are synchronized.
 */
package com.lantanix.android.service;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.ui.upload.UploadProgressIndicator;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class CallbackManager {

    public enum ServiceState{
        QUEUED,
        INITIALIZING,
        TRANSFERRING,
        FINALIZING,
        COMPLETE;

        /**
         * Any upload state not listed here maps to QUEUED; the other two overloads apply the same
         * mapping to send and download states.
         */
        public static ServiceState fromMobCom(MobCom.UploadState fromMc) {
            ServiceState state;
            switch (fromMc) {
                case Initializing:
                    state = INITIALIZING;
                    break;
                case Sending:
                    state = TRANSFERRING;
                    break;
                case Finalizing:
                    state = FINALIZING;
                    break;
                case Completed:
                    state = COMPLETE;
                    break;
                default:
                    state = QUEUED;
            }
            return state;
        }

        public static ServiceState fromMobCom(MobCom.SendState fromMc) {
            ServiceState state;
            switch (fromMc) {
                case Initializing:
                    state = INITIALIZING;
                    break;
                case Sending:
                    state = TRANSFERRING;
                    break;
                case Finalizing:
                    state = FINALIZING;
                    break;
                case Completed:
                    state = COMPLETE;
                    break;
                default:
                    state = QUEUED;
            }
            return state;
        }

        /**
         * Downloading is the download counterpart of Sending and becomes TRANSFERRING.
         */
        public static ServiceState fromMobCom(MobCom.DownloadState fromMc) {
            ServiceState state;
            switch (fromMc) {
                case Initializing:
                    state = INITIALIZING;
                    break;
                case Downloading:
                    state = TRANSFERRING;
                    break;
                case Finalizing:
                    state = FINALIZING;
                    break;
                case Completed:
                    state = COMPLETE;
                    break;
                default:
                    state = QUEUED;
            }
            return state;
        }
    }

    /**
     * Inner class, so each instance belongs to one CallbackManager, which creates exactly one in
     * its queueProgress field.
     */
    public class QueueProgressContainer {
        public class ItemProgress {
            long progress;
            long total;
        }

        /**
         * Keyed by unique id; entries stay until clear(), so finished items keep counting in the
         * totals until the whole queue finishes.
         */
        private Map<String, ItemProgress> queueProgressHistory = new ConcurrentHashMap<String, ItemProgress>();

        /**
         * Creates the entry on first report, so items never seeded by itemInQueue still count;
         * both fields are overwritten each time.
         */
        public void updateQueueItemProgress(String uniqueId, long total, long progress) {
            ItemProgress progressForItem = queueProgressHistory.get(uniqueId);
            if (progressForItem == null) {
                progressForItem = new ItemProgress();
                queueProgressHistory.put(uniqueId, progressForItem);
            }
            progressForItem.progress = progress;
            progressForItem.total = total;
        }

        /**
         * Leaves an existing entry untouched, so re-seeding an item that already reported progress
         * keeps its recorded bytes.
         */
        public void itemInQueue(String uniqueId, long totalSize) {
            if (!queueProgressHistory.containsKey(uniqueId)) {
                ItemProgress progressForItem = new ItemProgress();
                progressForItem.progress = 0L;
                progressForItem.total = totalSize;
                queueProgressHistory.put(uniqueId, progressForItem);
            }
        }

        /**
         * Setting progress to total makes isQueueFinished treat the item as done; unknown ids are
         * ignored.
         */
        public void finishQueueItem(String uniqueId) {
            ItemProgress progressForItem = queueProgressHistory.get(uniqueId);
            if (progressForItem != null) {
                progressForItem.progress = progressForItem.total;
            }
        }

        /**
         * Sums every tracked item; for example items at 100/400 and 0/600 give 100 of 1000.
         */
        public ItemProgress getTotalQueueProgress() {
            ItemProgress qT = new ItemProgress();
            for (ItemProgress eachItem: queueProgressHistory.values()) {
                qT.total += eachItem.total;
                qT.progress += eachItem.progress;
            }
            return qT;
        }

        /**
         * Returns true for an empty history as well.
         */
        public boolean isQueueFinished() {
            for (ItemProgress eachItem: queueProgressHistory.values()) {
                if (eachItem.progress != eachItem.total) {
                    return false;
                }
            }
            return true;
        }

        public void clear() {
            queueProgressHistory.clear();
        }
    }

    public interface ServiceCallback {
        public void onProgress(long progress, long total);

        public void onStateChanged(String uniqueId, ServiceState newState);

        public void onComplete(int errorCode, String errorMsg);

        public void onAborted(int errorCode, String errorMsg);
    }

    //uniqueID to callbacks
    Map<String, Set<ServiceCallback>> fileCallbacks = new ConcurrentHashMap<String,
            Set<ServiceCallback>>();
    //queue callbacks
    Set<ServiceCallback> queueCallbacks = new CopyOnWriteArraySet<ServiceCallback>();

    /**
     * Shared by updateProgress, updateComplete and itemInQueue.
     */
    QueueProgressContainer queueProgress = new QueueProgressContainer();

    /**
     * Synchronized so two registrations for a new id can't each create a set and have one
     * overwrite the other.
     */
    public synchronized void addFileCallback(ServiceCallback callback, String uniqueId) {
        Set<ServiceCallback> idCallbacks = fileCallbacks.get(uniqueId);
        if (idCallbacks == null) {
            idCallbacks = new CopyOnWriteArraySet<ServiceCallback>();
            fileCallbacks.put(uniqueId, idCallbacks);
        }
        idCallbacks.add(callback);

    }

    public void addQueueCallback(ServiceCallback callback) {
        queueCallbacks.add(callback);
    }

    /**
     * Removes the callback from the queue set and every per-id set; a set left empty is dropped
     * from the map.
     */
    public synchronized void removeCallback(ServiceCallback callback) {
        queueCallbacks.remove(callback);

        for (Map.Entry<String, Set<ServiceCallback>> mapEntry: fileCallbacks.entrySet()) {
            Set<ServiceCallback> cbSet = mapEntry.getValue();
            if (cbSet.contains(callback)) {
                cbSet.remove(callback);
                if (cbSet.isEmpty()) {
                    fileCallbacks.remove(mapEntry.getKey());
                }
            }
        }
    }


    /**
     * Also records the id in a static field of the upload indicator. The history is updated before
     * summing, so queue listeners get totals that include this report, while per-item listeners
     * get the raw item numbers.
     */
    public void updateProgress(final String uniqueId, long progress, long total) {
        UploadProgressIndicator.CURRENT_UPLOAD_FILE_ID = uniqueId;
        Set<ServiceCallback> fileCallbacks = this.fileCallbacks.get(uniqueId);
        if (fileCallbacks != null) {
            for (ServiceCallback fileCB: fileCallbacks) {
                fileCB.onProgress(progress, total);
            }
        }

        queueProgress.updateQueueItemProgress(uniqueId, total, progress);
        QueueProgressContainer.ItemProgress qT = queueProgress.getTotalQueueProgress();

        for (ServiceCallback queueCB: queueCallbacks) {
            queueCB.onProgress(qT.progress, qT.total);
        }
    }

    /**
     * Unlike progress, state changes reach queue listeners with the item id and unchanged state.
     */
    public void updateState(final String uniqueId, ServiceState newState) {
        UploadProgressIndicator.CURRENT_UPLOAD_FILE_ID = uniqueId;
        Set<ServiceCallback> fileCallbacks = this.fileCallbacks.get(uniqueId);
        if (fileCallbacks != null) {
            for (ServiceCallback fileCB: fileCallbacks) {
                fileCB.onStateChanged(uniqueId, newState);
            }
        }
        for (ServiceCallback queueCB: queueCallbacks) {
            queueCB.onStateChanged(uniqueId, newState);
        }
    }

    /**
     * Per-item listeners get onComplete for code 0 and onAborted otherwise. Queue listeners always
     * get onComplete, carrying the code of the item that finished the queue, and only once every
     * tracked item is done.
     */
    public void updateComplete(final String uniqueId, int errorCode, String errorMsg) {
        Set<ServiceCallback> fileCallbacks = this.fileCallbacks.get(uniqueId);
        if (fileCallbacks != null) {
            for (ServiceCallback fileCB: fileCallbacks) {
                if (errorCode == 0) {
                    fileCB.onComplete(errorCode, errorMsg);
                } else {
                    fileCB.onAborted(errorCode, errorMsg);
                }
            }
        }

        // Runs for failed items too, setting their progress to total so a failure can't keep the
        // queue from finishing.
        queueProgress.finishQueueItem(uniqueId);
        if (queueProgress.isQueueFinished()) {
            // Cleared before notifying, so the next batch starts its totals from zero.
            queueProgress.clear();
            for (ServiceCallback queueCB: queueCallbacks) {
                queueCB.onComplete(errorCode, errorMsg);
            }
        }

    }

    public void itemInQueue(String uniqueId, long size) {
        queueProgress.itemInQueue(uniqueId, size);
    }
}
