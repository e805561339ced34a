/*
 * Loads a folder and its participants from the local database on a background thread, then fetches
 * participants from the server once so that fresh rows appear. Database changes reported to the
 * Observer, and completion of the server fetch, both call onContentChanged on the Handler's
 * thread, which triggers another database load. deliverResult holds back an empty first result, so
 * the UI does not show "no participants" before the server has answered. Server failures go to the
 * OnErrorListener instead of producing a result.
 */
package com.lantanix.android.ui.share;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.operation.GetFolderParticipantsOperation;
import com.lantanix.android.util.HTServerException;

import java.util.Observable;
import java.util.Observer;

public class ShareParticipantsLoader extends AsyncTaskLoader<HTFolder> implements Observer, GetFolderParticipantsOperation.GetFolderParticipantsCallback {

    private long folderID;
    /**
     * Becomes true the first time deliverResult runs, when the single server fetch is started; it
     * also decides whether empty results are delivered.
     */
    private boolean loadedOnce = false;
    /**
     * Created with the constructing thread's looper; observer and server callbacks are posted to
     * it, so loader state changes run on that thread.
     */
    private final Handler handler = new Handler();
    private final OnErrorListener getParticipantsFailListener;

    public ShareParticipantsLoader(Context context, long id, OnErrorListener listener) {
        super(context);
        getParticipantsFailListener = listener;
        folderID = id;
    }


    @Override
    protected void onStartLoading() {
        // Only registers for database change notifications; from then on, loads run through
        // onContentChanged.
        HTItemDBHelper.addObserver(this);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Unregisters from the database after cancelling, so a reset loader receives no more
        // notifications.
        folderID = 0;
        HTItemDBHelper.deleteObserver(this);
    }

    @Override
    public HTFolder loadInBackground() {
        HTFolder folder = HTFolderDBHelper.getHTFolder(folderID);
        // Adds the participant list to the folder loaded from the database; the folder and
        // participants come only from local storage here.
        HTFolderDBHelper.inflateHTFolderParticipants(folder);
        return folder;
    }

    @Override
    public void deliverResult(HTFolder data) {
        if (isReset()) {
            return;
        }

        if (data == null) {
            // Before the first server fetch, a null or empty result is not delivered and control
            // falls through to start the fetch; afterwards, it is delivered while the loader is
            // started.
            if (loadedOnce) {
                if (isStarted()) {
                    super.deliverResult(null);
                }

                return;
            }
        }
        else if (data.getParticipants() == null || data.getParticipants().isEmpty()) {
            if (loadedOnce) {
                if (isStarted()) {
                    super.deliverResult(data);
                }

                return;
            }
        }
        else {
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        // Fetch participants from the server once
        if ( ! loadedOnce) {
            loadedOnce = true;
            new GetFolderParticipantsOperation(folderID, this).getParticipants();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // onContentChanged starts a load if the loader is started, or marks the content as
                // changed if it is not.
                onContentChanged();
            }
        });
    }

    @Override
    public void onGetFolderParticipants() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }

    @Override
    public void onGetFolderParticipantsFailure(final HTServerException ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getParticipantsFailListener != null) {
                    getParticipantsFailListener.onError(ex);
                }
            }
        });
    }

    public interface OnErrorListener {
        void onError(HTServerException ex);
    }
}
