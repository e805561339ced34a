package com.lantanix.android.ui.folders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.operation.FileInfoOperation;
import com.lantanix.android.util.HTServerException;

import java.util.Observable;
import java.util.Observer;

/**
 * Loads one file from the local DB, then once asks the server to refresh it. Later changes in the
 * HTItem DB trigger a reload.
 */
public class HTFileLoader extends AsyncTaskLoader<HTFile> implements Observer, FileInfoOperation.FileInfoCB {

    private long fileId;
    private boolean loadedOnce = false;
    private final Handler handler;
    private HTFile loadedFile;

    public HTFileLoader(Context context, long fileId) {
        super(context);
        this.fileId = fileId;
        handler = new Handler();
    }

    @Override
    public HTFile loadInBackground() {
        return HTFileDBHelper.getHTFile(fileId);
    }

    @Override
    public void deliverResult(HTFile result) {
        if (isReset()) {
            return;
        }

        if (result != null) {
            loadedFile = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        } else if (loadedOnce) {
            if (isStarted()) {
                super.deliverResult(null);
            }
            return;
        }

        // loadedOnce keeps the server fetch to one per loader, so the reload that the fetch causes
        // does not start another.
        if (!loadedOnce) {
            loadedOnce = true;
            // load file info from server
            new FileInfoOperation(fileId, true, this).start();
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately.
        if (loadedFile != null) {
            deliverResult(loadedFile);
        }

        // Register for observer on the HTItem DB
        HTItemDBHelper.addObserver(this);

        // Reload if a change arrived while stopped, or if nothing is cached yet.
        if (takeContentChanged() || loadedFile == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        loadedFile = null;

        // Unregister the observer that we have registered on the HTItem DB
        HTItemDBHelper.deleteObserver(this);
    }

    /**
     * Server callbacks are posted to the handler, so delivery runs on the thread that created the
     * loader.
     */
    @Override
    public void onFailure(HTServerException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With failure to load from server, stop retying and deliver the
                // file info that's currently loaded
                deliverResult(loadedFile);
            }
        });
    }

    @Override
    public void onSuccess(HTFile file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // file is loaded successfully from server, so deliver the data now (the
                // content of the data should have changed, quite likely)
                onContentChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // We received a content change in HTItem DB
        handler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }
}
