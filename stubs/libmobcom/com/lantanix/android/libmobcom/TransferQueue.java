// Stands in for the transfer queue that libMobCom keeps behind MCUploadManager, MCDownloadManager
// and MCSendManager: items run one at a time, in the order they were added, on the queue's own
// thread; a finished item moves to the completed queue. Each manager's shadow gives it its item
// type, its observers and the transfer itself.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

abstract class TransferQueue<T> {
    private static final String PAUSE = "pause", HOLD = "hold", CANCEL = "cancel";
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final List<T> queue = new ArrayList<>(), completed = new ArrayList<>();
    private boolean paused;
    private T running;
    /** What was asked of the running item: PAUSE (it), HOLD (back to the queue: the queue paused, or the item resumed), CANCEL, or null. */
    private volatile String stop;
    private Thread worker;

    abstract String id(T item);

    abstract String state(T item);

    /** Sets the item's state by its name (Queued, Sending or Downloading, Paused, Cancelled, Finalizing, Completed). */
    abstract void setState(T item, String state);

    /** The name of the running state: Sending or Downloading. */
    abstract String runningState();

    /** Tells the state observer (none: true); for a failed item, true drops it and false tries it again. */
    abstract boolean report(T item, int code, String details);

    /** Moves the item's bytes; the answer of its last request. */
    abstract ShadowMobCom.Reply transfer(ShadowMobCom lib, T item);

    /** Whether the running item goes on: not once it was paused or cancelled, or its progress observer answered TRANSFER_CANCEL. */
    boolean goOn(MobCom.TransferStatus answer) {
        if (answer == MobCom.TransferStatus.TRANSFER_CANCEL && stop == null) stop = CANCEL;
        return stop == null;
    }

    void add(T item) {
        lock.lock();
        try {
            queue.add(item);
            if (worker == null) {
                worker = new Thread(this::work, "libMobCom-transfers");
                worker.setDaemon(true);
                worker.start();
            }
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void pauseAll() {
        lock.lock();
        try {
            paused = true;
            if (running != null) stop = HOLD;
        } finally {
            lock.unlock();
        }
    }

    void resumeAll() {
        lock.lock();
        try {
            paused = false;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void pause(String id) {
        lock.lock();
        try {
            T item = find(queue, id);
            if (item != null && item == running) {
                stop = PAUSE;
            } else if (item != null && state(item).equals("Queued")) {
                setState(item, "Paused");
                report(item, MobCom.SUCCESS, "");
            }
        } finally {
            lock.unlock();
        }
    }

    void resume(String id) {
        lock.lock();
        try {
            T item = find(queue, id);
            if (item != null && item == running && PAUSE.equals(stop)) {
                // Paused while running and not yet stopped: it goes back to the queue instead.
                stop = HOLD;
            } else if (item != null && state(item).equals("Paused")) {
                setState(item, "Queued");
                report(item, MobCom.SUCCESS, "");
                changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    void cancel(String id) {
        lock.lock();
        try {
            T item = find(queue, id);
            if (item != null && item == running) {
                stop = CANCEL;
            } else if (item != null) {
                queue.remove(item);
                setState(item, "Cancelled");
                report(item, MobCom.ERROR_PROGRESS_CALLBACK_ABORTED_BY_USER, "");
            }
        } finally {
            lock.unlock();
        }
    }

    private T find(List<T> items, String id) {
        for (T item : items) {
            if (id(item).equals(id)) return item;
        }
        return null;
    }

    private List<T> items(MobCom.QueueType type) {
        List<T> out = new ArrayList<>();
        if (type != MobCom.QueueType.COMPLETED_QUEUE) out.addAll(queue);
        if (type != MobCom.QueueType.TRANSFER_QUEUE) out.addAll(completed);
        return out;
    }

    int count(MobCom.QueueType type) {
        lock.lock();
        try {
            return items(type).size();
        } finally {
            lock.unlock();
        }
    }

    T get(int i, MobCom.QueueType type) {
        lock.lock();
        try {
            return items(type).get(i);
        } finally {
            lock.unlock();
        }
    }

    void removeCompleted(String id) {
        lock.lock();
        try {
            completed.remove(find(completed, id));
        } finally {
            lock.unlock();
        }
    }

    void clearCompleted() {
        lock.lock();
        try {
            completed.clear();
        } finally {
            lock.unlock();
        }
    }

    /** Holds the queue still until the SharedLock is closed. */
    SharedLock queueLock() {
        return new SharedLock(ShadowSharedLock.hold(lock));
    }

    private void work() {
        while (true) {
            T item = null;
            lock.lock();
            try {
                while (item == null) {
                    for (T each : queue) {
                        if (item == null && !paused && state(each).equals("Queued")) item = each;
                    }
                    if (item == null) changed.awaitUninterruptibly();
                }
                running = item;
                stop = null;
                setState(item, runningState());
            } finally {
                lock.unlock();
            }
            report(item, MobCom.SUCCESS, "");
            ShadowMobCom.Reply r;
            try {
                r = transfer(ShadowMobCom.current, item);
            } catch (RuntimeException e) {
                r = new ShadowMobCom.Reply();
                r.code = MobCom.ERROR_UNKNOWN;
                r.message = String.valueOf(e.getMessage());
            }
            finish(item, r);
        }
    }

    /** Completes, cancels, pauses or fails the item that ran, and tells the observer; a failed one is dropped or tried again as it answers. */
    private void finish(T item, ShadowMobCom.Reply r) {
        boolean failed = false;
        lock.lock();
        try {
            running = null;
            if (r.ok()) {
                queue.remove(item);
                completed.add(item);
                setState(item, "Completed");
            } else if (CANCEL.equals(stop)) {
                queue.remove(item);
                setState(item, "Cancelled");
                r.code = MobCom.ERROR_PROGRESS_CALLBACK_ABORTED_BY_USER;
                r.message = "";
            } else if (stop != null) {
                setState(item, PAUSE.equals(stop) ? "Paused" : "Queued");
                r.code = MobCom.STATE_PROGRESS_CALLBACK_PAUSED;
                r.message = "";
            } else {
                failed = true;
            }
        } finally {
            lock.unlock();
        }
        boolean drop = report(item, r.code, r.message);
        if (!failed) return;
        lock.lock();
        try {
            if (drop) {
                queue.remove(item);
            } else {
                setState(item, "Queued");
            }
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
