/*
 * Builds or rebinds the list tile for a sent batch of several files. getView inflates the layout
 * once and caches its child views in an ItemHolder stored as the view's tag, or reuses that holder
 * from a recycled view. It then sets the date header, the sent text, the message, the download
 * line, the hidden remind button, the tap-to-expand listener and the expiry indicator, in that
 * order. The download line has three cases: deleted, an upgrade promo that opens an alert through
 * the HandleTileResponse, or a download count. getExpandedTileFragment supplies the detail
 * fragment shown when the tile expands.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.ui.tracker.TrackerSentReceivedFragment.HandleTileResponse;
import com.lantanix.android.util.Util;

/**
 * Sent SRTs with more than one file.
 */
public class TrackerTileSentBatchMulti {

	/**
	 * A non-null view must be one this method returned earlier, because its tag is cast to this
	 * class's ItemHolder. The message must not be null, since isEmpty() is called on it.
	 */
	public static View getView(final Context context, 
			final HandleTileResponse responseHandler, 
			final SRTSentBatch batch, 
			View view, 
			boolean isFirst) {
		Resources res = context.getResources();
		ItemHolder holder;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.srt_tile_batch_sent_multi, null);

			// optimization, extract view items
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
			holder.message = (TextView) view.findViewById(R.id.message);
			holder.downloadText = (TextView) view.findViewById(R.id.downloadText);
			holder.remindButton = (Button) view.findViewById(R.id.remindButton);
			holder.expireIndicator = (ExpireTimeIndicatorView) view.findViewById(R.id.expireIndicator);
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}
		
		if (isFirst) {
			final long batchTime = batch.getTime();
			holder.header.setText(Util.getFormattedDate(context, batchTime, true));
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// The file count is used only to pick the plural form of the deleted text.
		int filesSize = batch.getBatchFiles().size();

		// sender title
		CharSequence senderText = TrackerUtil.getSentText(res, batch);
		holder.senderTitle.setText(senderText);

		// message
		String message = batch.getMessage();
		holder.message.setText(message);
		holder.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);

		// download instructions
		if (batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
			String fileHaveBeenDeleted = res.getQuantityString(R.plurals.these_files_have_been_deleted, filesSize);
			holder.downloadText.setText(fileHaveBeenDeleted);
			holder.downloadText.setTextColor(res.getColor(R.color.text_warning));

			// Making the text unclickable switches off any promo listener left on a recycled view
			// by an earlier bind.
			holder.downloadText.setClickable(false);
			holder.expireIndicator.setVisibility(View.GONE);
		} else {
			if (batch.shouldShowTrackDownloadsPromo()) {
				holder.downloadText.setText(res.getString(R.string.track_downloads));
				// Setting a listener also makes the text clickable again after a bind that
				// disabled it.
				holder.downloadText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The alert has a title, a body and an OK button, and passes null as the
						// fourth argument.
						responseHandler.displayAlert(R.string.upgrade_required, 
								R.string.track_download_upgrade_required, 
								android.R.string.ok, 
								null);
						
						AnalyticsManager.getInstance().trackEvent("tracker/sent/trackdownload");
					}
				});
			} else {
				int downloadCount = batch.getDownloadCount();
				// A count of 0 gets its own string. Other counts use the downloads plural, for
				// example 3 selects the plural form and formats it with 3.
				if (downloadCount == 0) {
					holder.downloadText.setText(res.getString(R.string.not_downloaded));
				} else {
					holder.downloadText.setText(res.getQuantityString(R.plurals.downloads, downloadCount, downloadCount));
				}
				holder.downloadText.setClickable(false);
			}
			
			// Only the OK style gets the OK colour; every other style uses the warning colour.
			holder.downloadText.setTextColor(res.getColor(batch.getDownloadStringStyle() == SRTBatch.StringStyle.OK ? R.color.text_ok : R.color.text_warning));
			// The indicator is re-shown here because a recycled view may have been hidden by the
			// deleted branch.
			holder.expireIndicator.setVisibility(View.VISIBLE);
		}

		// remind button
		holder.remindButton.setVisibility(View.GONE);

		// summary panel is clickable
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The expanded title is derived from the file count at tap time, not at bind time.
				String shortenedTitle = TrackerUtil.generateTitleForSentBatch(batch.getBatchFiles().size());
				responseHandler.requestExpandTile(shortenedTitle, batch);
				AnalyticsManager.getInstance().trackEvent("tracker/sent/filesdetails");
			}
		});

		// Expiry by download count overrides the time-based display, which otherwise receives the
		// creation and expiration times.
		if (batch.isExpiredByDownloads()) {
			holder.expireIndicator.forceExpired();
		} else {
			holder.expireIndicator.setSentTime(batch.getCreationTime());
			holder.expireIndicator.setExpirationTime(batch.getExpirationTime());
		}
		
		return view;
	}

    private static class ItemHolder {
        TextView header;
        TextView senderTitle;
        TextView message;
        TextView downloadText;
        Button remindButton;
        ExpireTimeIndicatorView expireIndicator;
    }

    /**
     * A new fragment is created on each call, with the batch handed to it before it is returned.
     */
    public static Fragment getExpandedTileFragment(SRTSentBatch batch) {
    	SentBatchExpandedFragment fragment = new SentBatchExpandedFragment();
    	fragment.setBatch(batch);
    	return fragment;
    }
    
}
