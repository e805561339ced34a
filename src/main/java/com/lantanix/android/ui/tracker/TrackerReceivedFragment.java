/*
 * Shows received tracker events in a pull-to-refresh list. Each load result hides the loading
 * indicator and replaces the adapter with a new one over that list.
 */
package com.lantanix.android.ui.tracker;

import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantanix.android.R;
import com.lantanix.android.model.TrackerEvent;

import java.util.List;

public class TrackerReceivedFragment extends TrackerSentReceivedFragment{
	private View loadingIndicator;

	public TrackerReceivedFragment() {
		super(TrackerEvent.Direction.IN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tracker_received, null);

		PullToRefreshListView listView = (PullToRefreshListView) v.findViewById(R.id.listView);
		setListView(listView, savedInstanceState);
		loadingIndicator = v.findViewById(R.id.loading_progress_indicator);
		return v;
	}

	@Override
	public void onLoadFinished(Loader<List<TrackerEvent>> loader, List<TrackerEvent> data) {
		loadingIndicator.setVisibility(View.GONE);
		// There is no merge here: unlike TrackerSentFragment, which merges the results of two
		// loaders, this fragment lets the new data replace the old list entirely.
		setListAdapter(new TrackerEventAdapter(getActivity(), responseHandler, data));
	}
}
