/*
 * Loads the tracker events of one direction from the local database on a background thread and
 * caches the last result. The first delivery starts server refreshes of batches and shares.
 * Database changes and a successful batch refresh post a content change, which triggers a reload;
 * a failed refresh redelivers the cached list instead.
 */
package com.lantanix.android.ui.tracker;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.operation.RefreshSRTSharePageOperation;
import com.lantanix.android.util.HTServerException;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader that loads sent or received tracker events and sets the data list.
 * Triggers a refresh from the server on the first delivery.
 */

public class TrackerEventLoader
		extends AsyncTaskLoader<List<TrackerEvent>>
		implements Observer, RefreshSRTBatchPageOperation.RefreshCB {

	private TrackerEvent.Direction direction;
	private List<TrackerEvent> dataList;
	private boolean fetchHasBeenCalled = false;
	private Handler handler;

	public TrackerEventLoader(
			Context ctx,
			TrackerEvent.Direction direction) {
		super(ctx);
		this.direction = direction;
		handler = new Handler();
	}

	@Override
	public List<TrackerEvent> loadInBackground() {
		return TrackerEventDBHelper.getAllTrackerEvents(direction);
	}

	@Override
	public void deliverResult(List<TrackerEvent> data) {
		if (isReset()) { return; }

		List<TrackerEvent> oldData = null;
		// A null result keeps the cached list. Before the first fetch, an empty list is held back:
		// the first load of an empty table delivers nothing, and delivery waits until the refresh
		// ends or the table changes.
		if (data != null) {
			oldData = dataList;
			dataList = data;
		}

		if ((dataList != null && !dataList.isEmpty() || fetchHasBeenCalled) && isStarted()) {
			super.deliverResult(dataList);
		}
		// Runs once per loader instance, because onReset does not clear the flag.
		if (fetchHasBeenCalled) return;
		fetchHasBeenCalled = true;

		new RefreshSRTBatchPageOperation(
				SRTBatch.BatchType.fromDirection(direction), this).start();
		// The direction's shares come in too; the db observer reloads when they change.
		new RefreshSRTSharePageOperation(direction, null).start();
	}

	@Override
	protected void onStartLoading() {
		// Cached data is shown at once. A reload follows only if content changed while stopped or
		// nothing has been loaded yet.
		if (dataList != null) deliverResult(dataList);
		TrackerEventDBHelper.addObserver(this, direction);

		if (takeContentChanged() || dataList == null) forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		dataList = null;
		TrackerEventDBHelper.deleteObserver(this, direction);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Posting to the handler runs onContentChanged on the thread that created the loader,
		// whatever thread calls update.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}

	@Override
	public void onSuccess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}

	@Override
	public void onFailure(HTServerException ex) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Not really any content change, but for observer purposes, return something
				deliverResult(dataList);
			}
		});
	}
}
