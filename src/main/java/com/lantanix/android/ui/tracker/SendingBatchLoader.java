package com.lantanix.android.ui.tracker;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;
import com.lantanix.android.model.HTSendingFile;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.SendService;
import com.lantanix.android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class responsible for providing a list of {@link com.lantanix.android.model.SendingBatch}es.
 */
public class SendingBatchLoader extends AsyncTaskLoader<List<SendingBatch>>
        implements CallbackManager.ServiceCallback {
    /**
     * Log tag.
     */
    private static final String TAG = SendingBatchLoader.class.getSimpleName();

    /**
     * Queue type value for the send queue.
     */
    private static final int QUEUE_TYPE_SEND = 0;

    /**
     * Our data store.
     */
    private List<SendingBatch> mData;

    /**
     * Notifies the loader that its content has changed.
     */
    private final Runnable contentChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Calling onContentChanged()");
            // Service callbacks post this instead of calling onContentChanged directly, so it runs
            // on the Looper of the thread that built the loader.
            onContentChanged();
        }
    };

    /**
     * Handler associated with the current Looper and used to respond to content changed events.
     */
    private final Handler handler = new Handler();

    /**
     * Used to get the remaining sending batches and their states.
     */
    private MobCom mobCom;
    {
        // Taken once per instance, when the loader is constructed.
        mobCom = MobComHolder.getInstance().getMobCom();
    }

    /**
     * Default constructor.
     * @param context The current context.
     */
    public SendingBatchLoader(final Context context) {
        super(context);
    }

    @Override
    public List<SendingBatch> loadInBackground() {
        Log.d(TAG, "loadInBackground()");
        // Fill this collection with sending data.
        final List<SendingBatch> ongoingSends = new LinkedList<>();
        Log.d(TAG, "Obtaining mobcom instance");

        // The reads happen only inside try, so the lock is closed even if counting or reading
        // throws. The count and the indexed reads 0..numSends-1 are all taken under the same lock.
        final SharedLock sharedLock = MobComHolder.getMobComInst()
                .getSendManager()
                .getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);

        try {
            final int numSends = mobCom.getSendManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
            Log.d(TAG, "There is " + numSends + " items in sending queue");
            for (int i = 0; i < numSends; ++i) {
                final MobCom.SendingBatch sendingItem = mobCom.getSendManager().getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
                final SendingBatch batch = SendingBatch.fromMobCom(sendingItem);
                ongoingSends.add(batch);
            }
        } finally {
            sharedLock.close();
        }
        clearEmptyData(ongoingSends);
        return ongoingSends;
    }

    @Override
    public void deliverResult(final List<SendingBatch> data) {
        // After a reset the result is neither stored nor delivered.
        if (isReset()) {
            // The loader was reset; release the incoming data.
            releaseResources(data);
        } else {
            // The old list is kept until the new one is delivered. It is released only if it
            // differs from the new one, because onStartLoading re-delivers mData itself and
            // releasing it would release the list just handed out.
            List<SendingBatch> oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the client.
                super.deliverResult(data);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Filters mData in place, so the cached list loses its empty batches before it is
            // redelivered.
            clearEmptyData(mData);
            deliverResult(mData);
        }

        // Registered on every start. Removal happens only in onReset.
        SendService.addQueueCallback(this);
        // takeContentChanged also clears the flag set by onContentChanged while the loader was
        // stopped. A missing cache always forces a load.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    /**
     * Sending batches where no files exist should not be returned and therefore be filtered out.
     * @param mData Sending batches to filter by removing empty batches.
     */
    private void clearEmptyData(List<SendingBatch> mData) {
        Iterator<SendingBatch> iterator = mData.iterator();
        while (iterator.hasNext()) {
            final SendingBatch next = iterator.next();
            final List<HTSendingFile> sendingFiles = next.getSendingFiles();
            // Batches with a null or empty file list are removed. Batches with one or more files
            // stay.
            if (sendingFiles == null || sendingFiles.size() <= 0) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data' if needed.
        if (mData != null) {
            releaseResources(mData);
            // Nulling the cache makes the next onStartLoading force a fresh load.
            mData = null;
        }

        SendService.removeCallback(this);
    }

    @Override
    public void onCanceled(List<SendingBatch> data) {
        super.onCanceled(data);

        // The load has been canceled, therefore we should release associated resources.
        releaseResources(data);
    }

    /**
     * Releases the data when the Loader should be destroyed because it's no longer in use.
     * @param data SendingBatches to release.
     */
    private void releaseResources(List<SendingBatch> data) {
        // For a simple List, there is nothing to do. For something like a Cursor, we would close it
        // in this method. All resources associated with the Loader should be released here.
    }

    @Override
    public void onProgress(long progress, long total) {
        // Do nothing in this callback.
    }

    @Override
    public void onComplete(int errorCode, String errorMsg) {
        // Do nothing in this callback.
    }

    @Override
    public void onAborted(int errorCode, String errorMsg) {
        // An abort changes the queue, so the list is reloaded.
        handler.post(contentChangedRunnable);
    }

    @Override
    public void onStateChanged(String id, CallbackManager.ServiceState state) {
        Log.d(TAG, "onStateChanged(" + id + ", " + state.name() + ")");
        // Only QUEUED and COMPLETE trigger a reload. Other states, progress and onComplete leave
        // the list as it is.
        switch (state) {
            case QUEUED:
                handler.post(contentChangedRunnable);
                break;
            case COMPLETE:
                handler.post(contentChangedRunnable);
                break;
            default: break;
        }
    }
}
