/*
 * Builds or rebinds the list tile for a folder share received by the logged-in user. getView
 * inflates the layout once and caches its child views in an ItemHolder kept as the view's tag, or
 * reuses that holder from a recycled view. The tile's state comes from the share's participant
 * entry for the logged-in username. That entry decides the joined or invited wording, the
 * read-only markers, the message and whether the join button shows.
 */
package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.ui.tracker.TrackerSentReceivedFragment.HandleTileResponse;
import com.lantanix.android.util.Util;

/**
 * Received SRT shares.
 */
public class TrackerTileReceivedShare {

	/**
	 * A non-null view must be one this method returned earlier, because its tag is cast to this
	 * class's ItemHolder.
	 */
	public static View getView(Context context, final HandleTileResponse responseHandler, final SRTShare share, View view, boolean isFirst) {
		ItemHolder holder;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.srt_tile_share_received, null);
			holder = new ItemHolder();
			holder.header = (TextView) view.findViewById(R.id.header);
			// The empty listener makes the header clickable, so a tap on it is consumed and does
			// nothing.
			holder.header.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			holder.senderTitle = (TextView) view.findViewById(R.id.senderTitle);
			holder.folderName = (TextView) view.findViewById(R.id.folderName);
			holder.folderLock = (ImageView) view.findViewById(R.id.folderLock);
			holder.folderReadOnly = (TextView) view.findViewById(R.id.folderReadOnly);
			holder.message = (TextView) view.findViewById(R.id.message);
			holder.joinButton = (Button) view.findViewById(R.id.joinButton);
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}

		if (isFirst) {
			holder.header.setText(Util.getFormattedDate(context, share.getTime(), true));
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// sender title
		String name = Common.getLoggedInUsername(context);
		SRTShare.Participant participant = share.getParticipant(name);
		// A missing participant entry, or an accept timestamp of 0, counts as not yet accepted.
		boolean accepted = participant != null && participant.getAcceptTS() != 0;

		Resources res = context.getResources();
		// The title format depends on acceptance, and in both cases it is filled with the sharer's
		// name.
		String senderFormat = res.getString(accepted ? R.string.srt_tile_received_joined : R.string.srt_tile_received_share);
		CharSequence senderTitle = Util.htmlFormat(senderFormat, share.getSharer().getName());
		holder.senderTitle.setText(senderTitle);
				
		// folder name
		holder.folderName.setText(share.getFolderName());

		// The lock icon and the read-only label follow the same flag. A missing participant entry
		// counts as not read-only.
		boolean readOnly = participant != null && participant.getReadOnly();
		holder.folderLock.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		holder.folderReadOnly.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		
		// message
		String message = participant != null ? participant.getMessage() : "";
		holder.message.setText(message);
		holder.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
		
		// The join button shows only until the share is accepted.
		holder.joinButton.setVisibility(accepted ? View.GONE : View.VISIBLE);
		
		return view;
	}

	private static class ItemHolder {
		TextView header;
		TextView senderTitle;
		TextView folderName;
		ImageView folderLock;
		TextView folderReadOnly;
		TextView message;
		Button joinButton;
	}
}
