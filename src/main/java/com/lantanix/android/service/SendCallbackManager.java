/*
 * Adds per-batch tracking to CallbackManager for outgoing transfers. Callbacks are registered per
 * batch unique ID, and a progress container per batch is built lazily from the batch's file list.
 * Each update first forwards per-file data to the base class, then sends batch totals to the
 * batch's callbacks and state changes to the inherited queueCallbacks. On completion the batch's
 * container is dropped.
 */
package com.lantanix.android.service;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class SendCallbackManager extends CallbackManager {

	/**
	 * Sets are CopyOnWriteArraySet so the notify loops can iterate while another thread adds or
	 * removes a callback.
	 */
	Map<String, Set<ServiceCallback>> batchCallbacks = new ConcurrentHashMap<>();

	Map<String, QueueProgressContainer> batchContainers = new ConcurrentHashMap<>();

	/**
	 * Synchronized with removeCallback so the check-then-put cannot replace a set that another
	 * thread has just created; adding a callback twice has no effect.
	 */
	public synchronized void addBatchCallback(ServiceCallback serviceCallback, String batchId) {
		Set<ServiceCallback> idCallbacks = batchCallbacks.get(batchId);
		if (idCallbacks == null) {
			idCallbacks = new CopyOnWriteArraySet<ServiceCallback>();
			batchCallbacks.put(batchId, idCallbacks);
		}
		idCallbacks.add(serviceCallback);
	}


	@Override
	public synchronized void removeCallback(ServiceCallback serviceCallback) {
		super.removeCallback(serviceCallback);
		for(Map.Entry<String, Set<ServiceCallback>> mapEntry : batchCallbacks.entrySet()) {
			Set<ServiceCallback> cbSet = mapEntry.getValue();
			if (cbSet.contains(serviceCallback)) {
				cbSet.remove(serviceCallback);
				// Removing empty sets keeps the containsKey checks in the update methods from
				// running on batches with no listeners; the concurrent map allows removal while
				// iterating.
				if (cbSet.isEmpty()) {
					batchCallbacks.remove(mapEntry.getKey());
				}
			}
		}
	}

	public void updateProgress(String fileUniqueId, MobCom.SendingBatch eachBatch, long bytesTransferred, long totalSize) {
		super.updateProgress(fileUniqueId, bytesTransferred, totalSize);

		QueueProgressContainer querueCon = getOrCreateContainerForBatch(eachBatch);

		// The file's progress is recorded in the batch container first, so the total sent to
		// callbacks includes this update.
		querueCon.updateQueueItemProgress(fileUniqueId, totalSize, bytesTransferred);
		if (batchCallbacks.containsKey(eachBatch.uniqueId)) {
			QueueProgressContainer.ItemProgress batchProgress = querueCon.getTotalQueueProgress();
			for (ServiceCallback cb : batchCallbacks.get(eachBatch.uniqueId)) {
				cb.onProgress(batchProgress.progress, batchProgress.total);
			}
		}
	}

	public void updateSendState(MobCom.SendingBatch eachBatch) {
		getOrCreateContainerForBatch(eachBatch);
		
		if (batchCallbacks.containsKey(eachBatch.uniqueId)) {
			for (ServiceCallback cb : batchCallbacks.get(eachBatch.uniqueId)) {
				// Callbacks receive batchId, while the maps are keyed by uniqueId.
				cb.onStateChanged(eachBatch.batchId, ServiceState.fromMobCom(eachBatch.state));
			}
		}
		for (ServiceCallback queueCB : queueCallbacks) {
			queueCB.onStateChanged(eachBatch.batchId, ServiceState.fromMobCom(eachBatch.state));
		}
	}

	public void updateSendComplete(MobCom.SendingBatch eachBatch, int transferErrorCode, String errorMsg) {
		for (MobCom.SendingFile eachFile : eachBatch.files) {
			super.updateComplete(eachFile.uniqueId, transferErrorCode, errorMsg);
		}

		if (batchContainers.containsKey(eachBatch.uniqueId)) {
			// A later update for the same batch would rebuild the container from the file list,
			// starting from scratch.
			batchContainers.remove(eachBatch.uniqueId);
		}

		if (batchCallbacks.containsKey(eachBatch.uniqueId)) {
			for (ServiceCallback cb : batchCallbacks.get(eachBatch.uniqueId)) {
				// Error code 0 means success; any other code is reported as an abort.
				if (transferErrorCode == 0)  cb.onComplete(transferErrorCode, errorMsg);
				else {
					Log.d("SendCallbackManager","onAborted() " + transferErrorCode+", " + errorMsg);
					cb.onAborted(transferErrorCode, errorMsg);
				}
			}
		}
		// Queue callbacks receive COMPLETE whatever the error code was.
		for (ServiceCallback queueCB : queueCallbacks) {
			queueCB.onStateChanged(eachBatch.batchId, ServiceState.COMPLETE);
		}
	}

	@Override
	public void itemInQueue(String id, long size) {
		super.itemInQueue(id, size);
		for (ServiceCallback queueCB : queueCallbacks) {
			// The empty ID marks a queue change that is not tied to a batch.
			queueCB.onStateChanged("", ServiceState.QUEUED);
		}
	}

	private QueueProgressContainer getOrCreateContainerForBatch(MobCom.SendingBatch eachBatch) {
		QueueProgressContainer queueCon = batchContainers.get(eachBatch.uniqueId);
		if (queueCon == null) {
			queueCon = new QueueProgressContainer();
			// Every file in the batch is registered with its size when the container is created,
			// so the container knows all files before any of them reports progress.
			for (MobCom.SendingFile eachFile : eachBatch.files) {
				queueCon.itemInQueue(eachFile.uniqueId, eachFile.size);
			}
			batchContainers.put(eachBatch.uniqueId,queueCon);
		}
		return queueCon;
	}
}
