/*
 * Adapts a list of tracker events to list-row views. Each event is sorted into one of four view
 * types by its class and, for batches, by its file count. A tile helper chosen by the event's
 * direction and that type then draws the row. A row gets a date header when it starts a new
 * calendar day. The adapter's data is never edited in place: mergeAndSort builds a fresh sorted
 * adapter from the current items and a new list, and the caller swaps it in.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.lantanix.android.HTApplication;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.util.Log;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerEventAdapter extends ArrayAdapter<TrackerEvent> {
	private final Handler handler = new Handler();
	private TrackerSentReceivedFragment.HandleTileResponse responseHandler;

	/**
	 * View type ids must stay in the range 0 to VIEW_TYPE_COUNT - 1, because ListView uses them to
	 * index its pools of recycled row views. Adding a type means raising VIEW_TYPE_COUNT to match.
	 */
	public static final int VIEW_TYPE_SINGLE = 0;
	public static final int VIEW_TYPE_MULTIPLE = 1;
	public static final int VIEW_TYPE_SHARE = 2;
	public static final int VIEW_TYPE_ONGOING = 3;

	public static final int VIEW_TYPE_COUNT = 4;

	private static final String TAG = TrackerEventAdapter.class.getSimpleName();

	/**
	 * Initializes this adapter with the given list of objects.
	 *
	 * @param context
	 * @param responseHandler
	 * @param objects
	 */
	public TrackerEventAdapter(
			Context context,
			TrackerSentReceivedFragment.HandleTileResponse responseHandler,
			List<? extends TrackerEvent> objects) {
		// A null list becomes an empty LinkedList, and the unchecked cast lets a list of a subtype
		// such as SendingBatch back the adapter. Resource id 0 is passed because getView builds
		// every row itself.
		super(context, 0, (objects == null ?
				new LinkedList<TrackerEvent>() :
				(List<TrackerEvent>) objects));
		this.responseHandler = responseHandler;
	}

	private List<TrackerEvent> getBackingList() {
		// Copies the items through getCount and getItem into a new list, so mergeAndSort can
		// remove from the copy without changing this adapter's data.
		List<TrackerEvent> backingList = new LinkedList<TrackerEvent>();
		for (int i = 0; i < getCount(); i++) backingList.add(getItem(i));
		return backingList;
	}

	/**
	 * Merges a new list of tracker events with the current ones and returns a new, sorted adapter.
	 *
	 * Items of the same kind as the new list (sending batches or not) are dropped from the
	 * current data before merging.
	 * @param mergedList
	 * @param isSendingBatch
	 * @return
	 */
	public TrackerEventAdapter mergeAndSort(
			@NotNull List<? extends TrackerEvent> mergedList,
			boolean isSendingBatch) {
		Log.d(TAG, "performing merge And Sort of tracker events");
		List<TrackerEvent> backingList = getBackingList();
		logList("Backing list", backingList);
		logList("Merged list", mergedList);

		// The set is seeded with the new list first, so when a kept old item equals a new one,
		// HashSet.addAll keeps the new instance. Equality comes from TrackerEvent's equals and
		// hashCode.
		Collection<TrackerEvent> set = new HashSet<TrackerEvent>(mergedList);

		// Old items of the same kind as the new list are dropped so that the new list replaces
		// them whole, while items of the other kind survive. Example: current [sent batch A,
		// sending batch P1] merged with the sending list [P2] removes P1 and yields {A, P2} before
		// sorting.
		List<TrackerEvent> itemsToRemove = new LinkedList<TrackerEvent>();
		//This is the case where the mergedList contains sending batches
		if (isSendingBatch) {
			for (TrackerEvent each : backingList) {
				if (each instanceof SendingBatch) {
					itemsToRemove.add(each);
				}
			}
		} else {
			//This is the case where we're getting a new SRTBatch list, and not a SendingBatch list
			for (TrackerEvent each : backingList) {
				if (!(each instanceof SendingBatch)) {
					itemsToRemove.add(each);
				}
			}
		}
		backingList.removeAll(itemsToRemove);

		set.addAll(backingList);
		List<TrackerEvent> list = new LinkedList<TrackerEvent>(set);
		// Order comes entirely from SendTrackerEventComparator; the HashSet's iteration order is
		// discarded here.
		Collections.sort(list, new SendTrackerEventComparator());
		logList("Sorted & merged list:", list);

		// A new adapter is returned instead of this one being updated, so the caller must set the
		// result on its list.
		return new TrackerEventAdapter(getContext(), responseHandler, list);
	}

	private void logList(String title, List<? extends TrackerEvent> list) {
	}

	/**
	 * Returns the tile view matching the event's direction and view type.
	 */
	@Override
	@Nullable
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		TrackerEvent object = getItem(position);
		// The static overload throws IllegalArgumentException for an event class it does not know.
		// Every item must therefore be a sent or received batch, a share, or a sending batch.
		int type = getItemViewType(object);

		boolean showHeader = shouldShowHeader(object, position);

		// The casts below rely on getItemViewType: SINGLE and MULTIPLE only come from batch
		// classes, SHARE only from SRTShare, and ONGOING only from SendingBatch.
		switch (object.getDirection()) {
			case OUT:
				switch (type) {
					case VIEW_TYPE_SINGLE:
						view = TrackerTileSentBatchSingle.getView(
								getContext(),
								responseHandler,
								(SRTSentBatch)object,
								convertView,
								showHeader);
						break;
					case VIEW_TYPE_MULTIPLE:
						view = TrackerTileSentBatchMulti.getView(
								getContext(),
								responseHandler,
								(SRTSentBatch)object,
								convertView,
								showHeader);
						break;
					case VIEW_TYPE_SHARE:
						view = TrackerTileSentShare.getView(
								getContext(),
								responseHandler,
								(SRTShare)object,
								convertView,
								showHeader);
						break;
					case VIEW_TYPE_ONGOING:
						Log.d(TAG, "Returning ongoing view");
						// Ongoing tiles get the parent but no header flag or response handler,
						// which matches shouldShowHeader returning false for them.
						view = TrackerTileSentOngoing.getView(
								getContext(), parent, (SendingBatch)object, convertView);
						break;
				}
				break;
			// Any direction other than OUT uses the received tiles. A type with no case here, such
			// as ONGOING, leaves view null, which the @Nullable return allows.
			case IN:
			default:
				switch (type) {
					case VIEW_TYPE_SINGLE:
						view = TrackerTileReceivedBatchSingle.getView(
								getContext(),
								responseHandler,
								(SRTReceivedBatch)object,
								convertView,
								showHeader);
						break;
					case VIEW_TYPE_MULTIPLE:
						view = TrackerTileReceivedBatchMulti.getView(
								getContext(),
								responseHandler,
								(SRTReceivedBatch)object,
								convertView,
								showHeader);
						break;
					case VIEW_TYPE_SHARE:
						view = TrackerTileReceivedShare.getView(
								getContext(),
								responseHandler,
								(SRTShare)object,
								convertView,
								showHeader);
						break;
				}
		}

		return view;
	}

	private void showToast (int stringResource) {
		Context cxt = HTApplication.getAppContext();
		Toast.makeText(cxt, cxt.getString(stringResource), Toast.LENGTH_SHORT).show();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemViewType(getItem(position));
	}


	// A header is shown for the first event of each calendar day
	public boolean shouldShowHeader(TrackerEvent currentEvent, int position) {
		// Ongoing events never get a header. Neither does the event right after one, since the day
		// comparison below needs a finished previous event.
		if (isOngoingEvent(currentEvent)) return false;
		if (position == 0) return true;
		Calendar calendar = Calendar.getInstance();
		TrackerEvent prevEvent = getItem(position - 1);
		if (isOngoingEvent(prevEvent)) return false;
		// getTime is in seconds, so it is scaled by 1000 to milliseconds. Both times are read
		// through a calendar in the default time zone.
		calendar.setTimeInMillis(prevEvent.getTime() * 1000L);
		int prevYear = calendar.get(Calendar.YEAR);
		int prevDay = calendar.get(Calendar.DAY_OF_YEAR);

		calendar.setTimeInMillis(currentEvent.getTime() * 1000L);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		// Both YEAR and DAY_OF_YEAR must match to suppress the header. Two events on day 45 of the
		// same year share one header. The last day of one year and the first day of the next
		// differ in YEAR, so the second one starts a new header.
		return !(prevYear == year && prevDay == day);
	}

	private boolean isOngoingEvent(TrackerEvent event) {
		return event instanceof SendingBatch;
	}

	/**
	 * Batches split into SINGLE or MULTIPLE by file count, shares and sending batches have fixed
	 * types, and any other object throws.
	 */
	public static int getItemViewType(TrackerEvent object) {
		int type;

		if (object instanceof SRTSentBatch) {
			type = getSRTSendBatchViewType((SRTSentBatch)object);
		} else if (object instanceof SRTReceivedBatch) {
			type = getSRTReceivedBatchViewType((SRTReceivedBatch)object);
		} else if (object instanceof SRTShare) {
			type = VIEW_TYPE_SHARE;
		} else if (object instanceof SendingBatch) {
			type = VIEW_TYPE_ONGOING;
		} else {
			throw new IllegalArgumentException("Cannot recognize view type for object: " + object);
		}

		return type;
	}

	private static int getSRTReceivedBatchViewType(SRTReceivedBatch item) {
		return isSingleBatch(item) ? VIEW_TYPE_SINGLE : VIEW_TYPE_MULTIPLE;
	}

	private static int getSRTSendBatchViewType(SRTSentBatch item) {
		return isSingleBatch(item) ? VIEW_TYPE_SINGLE : VIEW_TYPE_MULTIPLE;
	}

	/**
	 * Exactly one file means single; zero files and two or more files both count as multiple.
	 */
	private static boolean isSingleBatch(SRTBatch item) {
		return item.getBatchFiles().size() == 1;
	}

	/**
	 * Returns the expanded tile fragment for the given batch, or null if there is none.
	 * @param batch
	 */
	public static Fragment getExpandedFragment (SRTBatch batch) {
		// Only received and sent batches have expanded fragments. Any other SRTBatch subclass
		// leaves f null.
		Fragment f = null;
		if (batch instanceof SRTReceivedBatch) {
			switch (getItemViewType(batch)) {
				case VIEW_TYPE_SINGLE:
					f = TrackerTileReceivedBatchSingle.getExpandedTileFragment((SRTReceivedBatch)batch);
					break;
				case VIEW_TYPE_MULTIPLE:
					f = TrackerTileReceivedBatchMulti.getExpandedTileFragment((SRTReceivedBatch)batch);
					break;
			}
		} else if (batch instanceof SRTSentBatch) {
			switch (getItemViewType(batch)) {
				case VIEW_TYPE_SINGLE:
					f = TrackerTileSentBatchSingle.getExpandedTileFragment((SRTSentBatch)batch);
					break;
				case VIEW_TYPE_MULTIPLE:
					f = TrackerTileSentBatchMulti.getExpandedTileFragment((SRTSentBatch)batch);
					break;
			}
		}
		return f;
	}
}
