/*
 * Builds and rebinds list tiles for batches that are still being sent, wiring each tile's cancel
 * icon to SendService and its progress bar to a per-batch callback registered with SendService.
 * getView inflates or reuses a row, then binds cancel, progress and text. The static
 * progressCallbackMap links batch ids to callbacks, so rebinding replaces a batch's callback
 * instead of stacking a new one on top, and a recycled bar stops feeding an earlier batch.
 * Callbacks unregister themselves from the service and the map on completion or abort, and they
 * post that work to their Handler's thread.
 */
package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.SendService;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackerTileSentOngoing {

    private static final String TAG = TrackerTileSentOngoing.class.getSimpleName();

    /**
     * Keyed by the batch's unique id string. It is static, so entries outlive any adapter and are
     * removed on cancel, on completion or abort, or when the batch or its bar is bound again.
     */
    private static final Map<String, ProgressCallback> progressCallbackMap
            = new HashMap<String, ProgressCallback>();

    private TrackerTileSentOngoing() {
    }

    /**
     * When convertView is non-null, its tag is cast to ViewHolder, so it must be a row that this
     * method inflated earlier. Each call rebinds all three views, because a recycled row may still
     * hold another batch's listeners and text.
     */
    public static View getView(Context context, ViewGroup parent, final SendingBatch event,
                               View convertView) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.srt_tile_sending_batch_, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.cancelIcon = (ImageView) convertView.findViewById(android.R.id.icon);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(android.R.id.progress);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setCancelListener(viewHolder.cancelIcon, event);
        setProgressListener(viewHolder.progressBar, event);
        setText(viewHolder.text, event);

        return convertView;
    }

    private static void setCancelListener(ImageView cancelIcon, final SendingBatch event) {

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Cancelling event: " + String.valueOf(event));
                // The callback is dropped before the cancel call, so that this bar receives no
                // further progress for a batch the user has abandoned.
                removeOldProgressListener(event);
                SendService.cancel(event);
            }
        });
    }

    /**
     * Rebinding takes two passes. The first drops this batch's existing callback by id. The second
     * drops any callback still bound to this exact ProgressBar, for example when a recycled row
     * showed another batch. After that, one bar and one batch share at most one callback. Removal
     * goes through the iterator because removing from the map while iterating its values would
     * otherwise throw ConcurrentModificationException.
     */
    private static void setProgressListener(ProgressBar progressBar, SendingBatch event) {
        removeOldProgressListener(event);
        Iterator<ProgressCallback> it = progressCallbackMap.values().iterator();
        while (it.hasNext()) {
            ProgressCallback callback = it.next();
            if (callback.bar == progressBar) {
                SendService.removeCallback(callback);
                it.remove();
            }
        }
        addProgressListener(progressBar, event);
    }

    private static void addProgressListener(ProgressBar progressBar, SendingBatch event) {
        Log.d(TAG, "Adding progress listener for batch: " + event.getUniqueIdString());
        ProgressCallback progressCallback = new ProgressCallback(progressBar);
        // The key is the batch id, so put replaces any earlier entry. setProgressListener has
        // already unregistered that entry.
        progressCallbackMap.put(event.getUniqueIdString(), progressCallback);
        SendService.addBatchCallback(event, progressCallback);
    }

    /**
     * Does nothing when the batch has no registered callback.
     */
    private static void removeOldProgressListener(SendingBatch batch) {

        if (progressCallbackMap.containsKey(batch.getUniqueIdString())) {
            SendService.removeCallback(progressCallbackMap.get(batch.getUniqueIdString()));
            progressCallbackMap.remove(batch.getUniqueIdString());
        }
    }

    /**
     * The recipient email list must have at least one entry, because only the first is shown. The
     * file count is passed both to choose the plural form and as its format argument, so a batch
     * of 3 files uses the plural form filled with 3.
     */
    private static void setText(TextView textView, SendingBatch event) {
        Resources r = HTApplication.getAppContext().getResources();

        StringBuilder builder = new StringBuilder();
        builder.append(r.getString(R.string.sending)).append(" ");
        builder.append(event.getRecipientEmails().get(0)).append(" ");
        builder.append(r.getQuantityString(R.plurals.files, event.getSendingFiles().size(),
                event.getSendingFiles().size()));

        textView.setText(builder.toString());
    }

    /**
     * Updates a single ProgressBar from SendService events and removes itself from the service and
     * from progressCallbackMap once the batch ends.
     */
    private static final class ProgressCallback implements CallbackManager.ServiceCallback {

        private static final String TAG = ProgressCallback.class.getSimpleName();
        /**
         * The Handler is bound to the looper of the thread that constructs the callback, which
         * here is the thread running getView. UI changes and map removals are posted to that
         * thread instead of running on the thread that delivers the callbacks.
         */
        private final Handler mHandler = new Handler();
        private ProgressBar bar;

        public ProgressCallback(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onProgress(long progressBytes, long sizeBytes) {
            // The percentage is computed before posting, so the Runnable captures only the final
            // int.
            final int p = Util.normalizeProgress(progressBytes, sizeBytes);
            Log.d(TAG, "onProgress: " + progressBytes + "/" + sizeBytes + " = " + p);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The first progress update makes the bar visible and switches it out of
                    // indeterminate mode. Later updates skip both calls.
                    if (bar.getVisibility() != View.VISIBLE) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (bar.isIndeterminate()) {
                        bar.setIndeterminate(false);
                    }
                    bar.setProgress(p);
                }
            });
        }

        @Override
        public void onComplete(int errorCode, String errorMessage) {
            releaseLater();
        }

        @Override
        public void onAborted(int errorCode, String errorMessage) {
            releaseLater();
        }

        /**
         * The map is a plain HashMap that getView also edits, so removal is posted to the same
         * handler thread. The callback does not know its key, so values().remove finds and removes
         * its entry by value.
         */
        private void releaseLater() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SendService.removeCallback(ProgressCallback.this);
                    progressCallbackMap.values().remove(ProgressCallback.this);
                }
            });
        }

        @Override
        public void onStateChanged(String id, CallbackManager.ServiceState newState) {
            Log.d(TAG, "onStateChanged: " + newState);
            switch (newState) {
                case QUEUED:
                    break;

                case TRANSFERRING:
                    break;

                case INITIALIZING:
                    break;

                case FINALIZING:
                    break;

                case COMPLETE:
                    break;
            }
        }
    }

    private static class ViewHolder {
        public TextView text;
        public ImageView cancelIcon;
        public ProgressBar progressBar;
    }
}
