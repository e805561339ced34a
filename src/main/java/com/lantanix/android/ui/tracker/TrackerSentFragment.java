/*
 * Shows sent tracker events by combining two loaders into one list: the regular loader's completed
 * events and a SendingBatchLoader's in-progress batches. The first result from either loader
 * creates the adapter. Each later result is merged through mergeAndSort, which replaces only items
 * of the same kind, and the merged adapter is then set on the list.
 */
package com.lantanix.android.ui.tracker;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantanix.android.R;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.util.Log;

import java.util.List;

/**
 * A fragment like the TrackerReceivedFragment, but loads the sending batch objects as well
 */
public class TrackerSentFragment extends TrackerSentReceivedFragment {
	private static final String TAG = TrackerSentFragment.class.getSimpleName();
	private static final int SENDING_BATCHES_LOADER = 4096; //pick a big number for our first loader id
	private View loadingIndicator;
	private TrackerEventAdapter adapter;

	public TrackerSentFragment() {
		super(TrackerEvent.Direction.OUT);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// After the base setup, a second loader with its own id and callbacks supplies the
		// in-progress batches.
		super.onActivityCreated(savedInstanceState);
		//this fragment uses two loaders! one for sending batches, and one for regular batches
		getLoaderManager().initLoader(SENDING_BATCHES_LOADER, null, sendingBatchLoaderCallbacks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tracker_sent, null);

		PullToRefreshListView lv = (PullToRefreshListView) v.findViewById(R.id.listView);
		setListView(lv, savedInstanceState);
		loadingIndicator = v.findViewById(R.id.loading_progress_indicator);
		return v;
	}

	@Override
	public void onLoadFinished(Loader<List<TrackerEvent>> loader, List<TrackerEvent> data) {
		// Regular results are flagged false, so the merge replaces only items that are not sending
		// batches.
		handleLoadFinished(data, false);
	}

	/**
	 * Helper method for both types of loaders to call, places data into adapter
	 * @param data
	 * @param isSendingBatch
	 */
	private void handleLoadFinished(List<? extends TrackerEvent> data, boolean isSendingBatch) {
		Log.d(TAG, "onLoadFinished with (" + data.size() + ") items: " + data);
		loadingIndicator.setVisibility(View.GONE);
		// Example: regular data [A, B] arrives first and creates the adapter, and sending data [P]
		// then merges to {A, B, P}. A later regular load [A, B, C] drops A and B, keeps P and
		// gives {A, B, C, P}. Each merge is sorted by the adapter's comparator.
		if (adapter == null) {
			Log.d(TAG, "creating adapter for first time");
			adapter = new TrackerEventAdapter(getActivity(), responseHandler, data);
			setListAdapter(adapter);
		} else {
			Log.d(TAG, "adapter merge needed");
			// mergeAndSort returns a new adapter, so both the field and the list must be pointed
			// at it.
			adapter = adapter.mergeAndSort(data, isSendingBatch);
			setListAdapter(adapter);
		}
	}

	private final LoaderManager.LoaderCallbacks<List<SendingBatch>> sendingBatchLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<List<SendingBatch>>(){
				static public final String TAG = "SendingBatchLoaderCallbacks";

				@Override
				public Loader<List<SendingBatch>> onCreateLoader(int i, Bundle bundle) {
					Log.d(TAG, "onCreateLoader");
					return new SendingBatchLoader(getActivity());
				}

				@Override
				public void onLoadFinished(Loader<List<SendingBatch>> listLoader, List<SendingBatch> sendingBatches) {
					Log.d(TAG, "Finished loading ongoing batches:");
					for (SendingBatch batch : sendingBatches) {
						Log.d(TAG, "" + batch);
					}
					handleLoadFinished(sendingBatches, true);
				}

				@Override
				public void onLoaderReset(Loader<List<SendingBatch>> listLoader) {
					// A reset leaves the merged adapter unchanged, so its sending batches stay
					// shown until a later result replaces them.
					Log.d(TAG, "onLoaderReset");
				}
			};
}
