/*
 * Loads one folder from the local database on a background thread, caches the last non-null
 * result, and reloads whenever the HTItem database notifies its observers. The loader registers
 * itself as an observer each time it starts and unregisters on reset. Change notifications are
 * posted to the Handler created in the constructor, so onContentChanged runs on that thread rather
 * than the notifier's.
 */
package com.lantanix.android.ui.folders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.model.HTFolder;

import java.util.Observable;
import java.util.Observer;

public class HTFolderDBLoader extends AsyncTaskLoader<HTFolder> implements Observer {

    private long folderId;
    /**
     * Bound to the thread that built the loader; update() uses it to run onContentChanged there.
     */
    private final Handler handler;
    /**
     * Last non-null folder loaded; replayed on restart and cleared on reset so the next start
     * queries again.
     */
    private HTFolder loadedFolder;

    public HTFolderDBLoader(Context context, long loadFolderId) {
        super(context);
        folderId = loadFolderId;
        handler = new Handler();
    }

    @Override
    public HTFolder loadInBackground() {
        return HTFolderDBHelper.getHTFolder(folderId);
    }

    @Override
    public void deliverResult(HTFolder result) {
        // A reset loader drops late background results, which also keeps them from refilling the
        // cache.
        if (isReset()) {
            return;
        }

        if (result != null) {
            loadedFolder = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        } else if (isStarted()) {
            super.deliverResult(null);
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately.
        if (loadedFolder != null) {
            deliverResult(loadedFolder);
        }

        // Register for observer on the HTItem DB
        HTItemDBHelper.addObserver(this);

        // Query again when a change arrived while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || loadedFolder == null) {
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
        loadedFolder = null;

        // Unregister the observer that we have registered on the HTItem DB
        HTItemDBHelper.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // We received a content change in HTItem DB
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Forces a load if started; otherwise records the change for the next
                // onStartLoading.
                onContentChanged();
            }
        });
    }

}
