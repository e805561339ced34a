/*
 * Builds or rebinds the list tile for a received batch, reading its single file from the first
 * entry of the batch's file list. getView either inflates the layout and caches its child views in
 * an ItemHolder stored as the view's tag, or takes that holder back from a recycled view. It then
 * runs a fixed series of setUp steps, each of which fully resets one part of the tile. Recycled
 * views keep whatever state the previous batch left, so every step sets both the shown and the
 * hidden case. Taps on the tile and its buttons are passed to the HandleTileResponse, and
 * getExpandedTileFragment supplies the detail fragment for an expanded tile.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.ui.tracker.TrackerSentReceivedFragment.HandleTileResponse;
import com.lantanix.android.util.Util;

/**
 * Received SRTs with exactly one file.
 */
public class TrackerTileReceivedBatchSingle {

	/**
	 * The batch must hold at least one file, and its message and sender name must not be null,
	 * because later steps call get(0) and isEmpty() on them. A non-null view must be one this
	 * method returned earlier, since its tag is cast to this class's ItemHolder.
	 */
	public static View getView(Context context, final HandleTileResponse responseHandler, final SRTReceivedBatch batch, View view, boolean isFirst) {
		final ItemHolder holder;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.srt_tile_batch_received_single, null);
			holder = setUpViewHolder(view);
			// Storing the holder as the tag lets a recycled call skip every findViewById lookup
			// and fetch the holder in the else branch.
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}

		// Each step only touches its own widgets, with one exception. setUpDownloadText also sets
		// the expire indicator's visibility, while setUpExpireIndicator sets its times.
		setUpHeader(context, batch, isFirst, holder);
		setUpThumbnail(holder);
		setUpSenderTitle(batch, holder);
		setUpFileName(batch, holder);
		setUpMessage(batch, holder);
		setUpDownloadText(batch, holder);
		setUpViewButton(batch, holder, responseHandler);
		setUpSaveButton(batch, holder, responseHandler);
		setUpGeneralTileView(batch, view, responseHandler);
		setUpExpireIndicator(batch, holder);
		setUpPasswordProtectedText(batch, holder);
		
		return view;
	}

	private static void setUpPasswordProtectedText(
			final SRTReceivedBatch batch, final ItemHolder holder) {
		// While a password is required, the file name is hidden and the lock label takes its
		// place. The lock icon is open once the password has been verified, and closed otherwise.
		if (batch.requiresPassword()) {
			holder.passwordProtected.setVisibility(View.VISIBLE);
			int iconRes;
			if (batch.passwordOnceVerified()) {
				iconRes = R.drawable.icon_lock_open_light_gray;
			} else {
				iconRes = R.drawable.icon_small_lock_light_gray;
			}
			// The drawable is resolved from the application context, not the context passed to
			// getView.
			Drawable iconDrawbable = HTApplication.getAppContext().getResources().getDrawable(iconRes);
			holder.passwordProtected.setCompoundDrawablesWithIntrinsicBounds(iconDrawbable, null, null, null);
			holder.fileName.setVisibility(View.GONE);
		} else {
			holder.passwordProtected.setVisibility(View.GONE);
			holder.fileName.setVisibility(View.VISIBLE);
		}
	}

	private static void setUpExpireIndicator(final SRTReceivedBatch batch,
			final ItemHolder holder) {
		// Expiry by download count overrides the time-based display. Only in the other case does
		// the indicator receive the creation and expiration times.
		if (batch.isExpiredByDownloads()) {
			holder.expireIndicator.forceExpired();
		} else {
			holder.expireIndicator.setSentTime(batch.getCreationTime());
			holder.expireIndicator.setExpirationTime(batch.getExpirationTime());
		}
	}

	private static void setUpGeneralTileView(
			final SRTReceivedBatch batch, 
			View view, 
			final HandleTileResponse responseHandler) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The expanded title is derived from the file count at tap time, not at bind time.
				String title = TrackerUtil.generateTitleForReceivedBatch(batch.getBatchFiles().size());
				responseHandler.requestExpandTile(title, batch);
				AnalyticsManager.getInstance().trackEvent("tracker/received/filesdetails");
			}
		});
	}

	private static void setUpSaveButton(final SRTReceivedBatch batch,
			final ItemHolder holder, final HandleTileResponse responseHandler) {
		// The view and save buttons use the same rule, so they are always shown or hidden
		// together.
		int buttonState = shouldShowButton(batch);

		holder.saveButton.setVisibility(buttonState);
		// A listener is attached only when the button is visible. A hidden button keeps any
		// listener from an earlier bind, but it cannot be tapped while GONE.
		if (buttonState == View.VISIBLE) {
			holder.saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					responseHandler.requestSaveFile(batch);
				}
			});
		}
	}

	/**
	 * Extracts all view items from the inflated xml view.
	 * This saves time in future as it will not extract sub items again.
	 */
	private static ItemHolder setUpViewHolder(View view) {
		ItemHolder holder = new ItemHolder();
		holder.header = (TextView) view.findViewById(R.id.header);
		holder.thumbMain = (ImageView) view.findViewById(R.id.thumbMain);
		holder.senderTitle = (TextView) view.findViewById(R.id.senderTitle);
		holder.fileName = (TextView) view.findViewById(R.id.fileName);
		holder.passwordProtected = (TextView) view.findViewById(R.id.password_protected);
		holder.message = (TextView) view.findViewById(R.id.message);
		holder.downloadText = (TextView) view.findViewById(R.id.downloadText);
		holder.viewButton = (Button) view.findViewById(R.id.viewButton);
		holder.saveButton = (Button) view.findViewById(R.id.saveButton);
		holder.expireIndicator = (ExpireTimeIndicatorView) view.findViewById(R.id.expireIndicator);
		
		return holder;
	}

	private static void setUpViewButton(final SRTReceivedBatch batch,
			final ItemHolder holder, final HandleTileResponse responseHandler) {
		int buttonState = shouldShowButton(batch);
		
		holder.viewButton.setVisibility(buttonState);
		if (buttonState == View.VISIBLE) {
			holder.viewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					responseHandler.requestViewReceivedFile(batch);
				}
			});
		}
	}

	private static void setUpDownloadText(final SRTReceivedBatch batch,
			final ItemHolder holder) {
		String downloadText;
		int downloadTextColor;
		// The warning colour id is kept here for the non-OK download style further down.
		final int downloadWarningTextColor = R.color.text_warning;

		Resources res = HTApplication.getAppContext().getResources();
		int filesSize = batch.getBatchFiles().size();
		// For a deleted batch, the plural text is chosen by file count, shown in the warning
		// colour, and the expiry indicator is hidden.
		if (batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
			downloadText = res.getQuantityString(R.plurals.these_files_have_been_deleted, filesSize);
			downloadTextColor = res.getColor(R.color.text_warning);
			holder.expireIndicator.setVisibility(View.GONE);
		} else {
			int downloadCount = batch.getDownloadCount();
			String downloadTimesText;
			// The plural form is picked by file count, not by download count. For example, 2
			// downloads of 1 file selects the singular form of downloaded_of_total and formats it
			// with (2, 1).
			if (downloadCount > 0) {
				downloadTimesText = res.getQuantityString(R.plurals.downloaded_of_total, filesSize, downloadCount, filesSize);
			} else {
				downloadTimesText = res.getString(R.string.not_downloaded);
			}
			
			String expTimeText;
			// Once the batch is expired by downloads, the plain expired text replaces the
			// time-based expiration text.
			if (batch.isExpiredByDownloads()) {
				expTimeText = res.getString(R.string.expired);
			} else {
				expTimeText = Util.createFileExpirationText(batch.getExpirationTime(), batch.getCreationTime(), filesSize);
			}
			
			// The expiration text can be null, and then only the download count is shown.
			// Otherwise the two parts are joined as "<downloads>. <expiry>".
			if (expTimeText != null) {
				downloadText = downloadTimesText + ". " + expTimeText;
			} else {
				downloadText = downloadTimesText;
			}
			
			// Only the OK style gets the OK colour; every other style falls back to the warning
			// colour.
			downloadTextColor = res.getColor(batch.getDownloadStringStyle() == SRTBatch.StringStyle.OK ? R.color.text_ok : downloadWarningTextColor);
			// The indicator is re-shown here because a recycled view may have been hidden by the
			// deleted branch.
			holder.expireIndicator.setVisibility(View.VISIBLE);
		}
		
		holder.downloadText.setText(downloadText);
		holder.downloadText.setTextColor(downloadTextColor);
	}

	private static void setUpMessage(final SRTReceivedBatch batch,
			final ItemHolder holder) {
		String message = batch.getMessage();
		holder.message.setText(message);
		// An empty message hides the text view entirely instead of leaving a blank line.
		holder.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private static void setUpFileName(final SRTReceivedBatch batch,
			final ItemHolder holder) {
		// The name always comes from the first file, which is why the list must not be empty.
		holder.fileName.setText(batch.getBatchFiles().get(0).getName());
	}

	private static void setUpSenderTitle(final SRTReceivedBatch batch,
			final ItemHolder holder) {
		Resources res = HTApplication.getAppContext().getResources();
		String senderFormat = res.getString(R.string.srt_tile_received_sender);
		int fileNumber = batch.getBatchFiles().size();
		// The count is passed both as the plural selector and as the format argument. For example,
		// 1 selects the singular form and fills it with 1.
		String numberOfFiles = res.getQuantityString(R.plurals.files, fileNumber, fileNumber);
		String senderName = batch.getSenderName();
		// An empty sender name falls back to the sender's email address.
		if (senderName.isEmpty()) {
			senderName = batch.getSenderEmail();
		}
	
		// The format string takes two arguments in this order: the sender, then the file-count
		// text.
		holder.senderTitle.setText(Util.htmlFormat(senderFormat, senderName, numberOfFiles));
	}

	private static void setUpThumbnail(final ItemHolder holder) {
		// Thumbnails are not shown yet, so the thumbnail view is always hidden.
		boolean hasThumbnail = false;

		holder.thumbMain.setVisibility(hasThumbnail ? View.VISIBLE : View.GONE);
	}

	private static void setUpHeader(Context context,
			final SRTReceivedBatch batch, boolean isFirst,
			final ItemHolder holder) {
		// Only the first tile of a group shows the date header; every other tile hides it.
		if (isFirst) {
			final long batchTime = batch.getTime();
			holder.header.setText(Util.getFormattedDate(context, batchTime, true));
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}
	}

	/**
	 * Determines the correct visibility state for the view and save buttons.
	 * This depends on the batch status, for example if the batch has expired, they should not be shown.
	 */
	private static int shouldShowButton(SRTReceivedBatch batch) {
		// Note that this checks isExpired(), while the expiry indicator step checks
		// isExpiredByDownloads().
		if (batch.isExpired() || batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
			return View.GONE;
		} else {
			return View.VISIBLE;
		}
	}

	/**
	 * Filled once per inflated view by setUpViewHolder and reused on every later bind.
	 */
	private static class ItemHolder {
		TextView header;
		ImageView thumbMain;
		TextView senderTitle;
		TextView fileName;
		TextView passwordProtected;
		TextView message;
		TextView downloadText;
		Button viewButton;
		Button saveButton;
		ExpireTimeIndicatorView expireIndicator;
	}

	/**
	 * A new fragment is created on each call, with the batch handed to it before it is returned.
	 */
	public static Fragment getExpandedTileFragment(SRTReceivedBatch batch) {
		ReceivedBatchExpandedFragment fragment = new ReceivedBatchExpandedFragment();
		fragment.setBatch(batch);
		return fragment;
	}
}
