package com.lantanix.android.ui.folders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.operation.RefreshSRTBatchOperation;
import com.lantanix.android.util.HTServerException;

import java.util.Observable;
import java.util.Observer;

/**
 * Loads one SRTBatch file and its parent batch from the database. It reloads whenever tracker
 * events change, and after the first delivery it starts one server refresh of the parent batch.
 */
public class SRTBatchFileLoader extends AsyncTaskLoader<SRTBatch.File> implements Observer, RefreshSRTBatchOperation.RefreshCB {
    private final Handler handler;
    private SRTBatch.File loadedFile;
    private String fileId;
    private boolean loadedOnce = false;
    private SRTBatch parentBatch;

    public SRTBatchFileLoader(Context context, String fileId) {
        super(context);
        this.fileId = fileId;
        // The handler binds to the constructor's thread. Refresh and observer callbacks are posted
        // through it so loader methods run on that thread.
        handler = new Handler();
    }


    public SRTBatch getParentBatch() {
        return parentBatch;
    }

    @Override
    public SRTBatch.File loadInBackground() {

        Pair<SRTBatch, SRTBatch.File> batchFile = SRTBatchDBHelper.FilesTable.getFileAndParentBatch(fileId, true);

        // A missing parent keeps the batch found by an earlier load.
        if (batchFile.first != null) {
            this.parentBatch = batchFile.first;
        }

        return batchFile.second;
    }

    @Override
    public void deliverResult(SRTBatch.File file) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        }

        // A null result before the first load is not delivered. Control falls through so the
        // refresh below can still start.
        if (file != null) {
            loadedFile = file;
            if (isStarted()) {
                // If the Loader is in a started state, have the superclass deliver the
                // results to the client.
                super.deliverResult(file);
            }
        } else if (loadedOnce) {
            if (isStarted()) {
                super.deliverResult(null);
            }
            return;
        }

        // The refresh starts at most once per loader, because loadedOnce is never cleared, not
        // even in onReset.
        if (!loadedOnce) {
            loadedOnce = true;
            if (parentBatch != null) {
                new RefreshSRTBatchOperation(parentBatch, this).start();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (loadedFile != null) {
            deliverResult(loadedFile);
        }

        // Register for tracker event changes
        TrackerEventDBHelper.addObserver(this, TrackerEvent.Direction.IN);
        TrackerEventDBHelper.addObserver(this, TrackerEvent.Direction.OUT);

        if (takeContentChanged() || this.loadedFile == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause either onStartLoading() or
            // cancelLoad() and onStartLoading() to be called again; otherwise, we
            // begin the load ourself.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset() {
        onStopLoading();

        // Reset the Loader's data
        loadedFile = null;

        // Stop monitoring tracker event changes
        TrackerEventDBHelper.deleteObserver(this, TrackerEvent.Direction.IN);
        TrackerEventDBHelper.deleteObserver(this, TrackerEvent.Direction.OUT);

    }

    @Override
    public void onFailure(HTServerException ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // On a failed refresh the cached file is redelivered, and it may be null.
                deliverResult(loadedFile);
            }
        });
    }

    @Override
    public void onSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A successful refresh marks the content changed, which triggers a reload from the
                // database.
                onContentChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });

    }

}
