/*
 * Reads a folder and its children from the local database on a background thread and delivers the
 * result to the loader's client. The first time a read comes back null or without children, that
 * result is held back and a server fetch starts instead. When the fetch succeeds, or the database
 * observer reports a change, the content is marked changed so the database is read again. Server
 * and observer callbacks are posted through a handler to the thread that built the loader.
 */
package com.lantanix.android.ui.folders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.operation.FolderContentsOperation;
import com.lantanix.android.util.HTServerException;

import java.util.Observable;
import java.util.Observer;

public class FolderContentsLoader extends AsyncTaskLoader<HTFolder> implements Observer, FolderContentsOperation.FetchCB {

	/**
	 * Becomes true once the server fetch has started; after that, empty or null results are
	 * delivered rather than held back.
	 */
	private boolean loadedOnce = false;

	private HTFolder parent;
	private final Handler handler;

	public FolderContentsLoader(Context context, HTFolder parent) {
		super(context);

		// initialize variables
		this.parent = parent;
		this.handler = new Handler();
	}

	@Override
	public HTFolder loadInBackground() {
		return HTFolderDBHelper.getHTFolder(parent.getFolderId(), true);
	}

	@Override
	public void deliverResult(HTFolder updatedParent) {
		if (isReset()) {
			// A result came in after the loader was reset
		} else {
			if ((updatedParent != null)) {
				parent = updatedParent;
				// Example: the first read finds no children, so nothing is delivered, loadedOnce
				// becomes true and the fetch starts; the reread after success is delivered even if
				// still empty.
				if ((parent.getChildren() == null) || (parent.getChildren().isEmpty())) {
					if (loadedOnce) {
						if (isStarted()) {
							super.deliverResult(updatedParent);
						}
						return;
					}
				} else {
					if (isStarted()) {
						super.deliverResult(updatedParent);
					}
				}
			} else {
				if (loadedOnce) {
					if (isStarted()) {
						super.deliverResult(null);
					}
					return;
				}
			}
			// fetch the folder contents from the server the first time
			if (!loadedOnce) {
				loadedOnce = true;
				(new FolderContentsOperation(parent.getFolderId(), this)).start();
			}
		}
	}

	@Override
	protected void onStartLoading() {
		if (parent.getChildren() != null) {
			deliverResult(parent);
		}

		HTItemDBHelper.addObserver(this);

		// Children being null means the folder has not been read yet, so a database load is
		// forced.
		if (takeContentChanged() || (parent.getChildren() == null)) {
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
		parent = null;
		HTItemDBHelper.deleteObserver(this);
	}

	@Override
	public void onFailure(HTServerException ex) {
		// loadedOnce is already true here, so the held folder is delivered even if it has no
		// children, which ends the wait for the fetch.
		handler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(parent);
            }
        });
	}

	@Override
	public void onSuccess(HTFolder folder) {
		handler.post(new Runnable() {
            @Override
            public void run() {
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
