/*
 * Builds the expanded detail panel for one batch: an expiration or deleted banner that slides in,
 * the sent date, an optional subject, the message, an expiration sentence, and a child file-list
 * fragment placed in the file container. The batch comes either from setBatch before the view is
 * created or from the id and type ordinal that onSaveInstanceState wrote into the bundle, which
 * onCreateView reloads through the database helper. The child fragment is swapped in on each
 * onCreateView and removed again in onStop unless the hosting activity reports it is paused.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.model.SRTBatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BatchExpandedFragment extends Fragment {
	/**
	 * The type is stored as its enum ordinal, so reordering the BatchType constants would change
	 * which type an existing saved bundle restores.
	 */
	public static final String KEY_BATCH_ID = "id";
	public static final String KEY_BATCH_TYPE = "type";

	protected SRTBatch batch;

	/**
	 * Child fragment shown inside container_file_view; kept so onStop can remove the same
	 * instance.
	 */
	private Fragment fileView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A batch handed in through setBatch wins; otherwise the bundle must hold both keys, since
		// it is read without a null check.
		if (batch == null) {
			String id = savedInstanceState.getString(KEY_BATCH_ID);
			SRTBatch.BatchType type = SRTBatch.BatchType.values()[savedInstanceState.getInt(KEY_BATCH_TYPE)];
			batch = SRTBatchDBHelper.getSRTBatch(id, type);
		}
		
		// inflate view
		View v = inflater.inflate(R.layout.srt_tile_batch_expanded, container, false);

		TextView expirationBanner = (TextView) v.findViewById(R.id.expirationHeaderText);
		// True when the batch is deleted or when an expiration text exists; an empty string still
		// counts as shown because only null hides the banner.
		boolean showExpirationBanner;
		
		// if deleted, this status takes priority
		if (batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
			showExpirationBanner = true;
			expirationBanner.setText(getResources().getString(R.string.deleted));
		} else {
			String expirationStr = batch.getExpirationText();
			expirationBanner.setText(expirationStr);
			showExpirationBanner = (expirationStr != null);
		}
		
		// slide the banner in from above
		expirationBanner.setVisibility(showExpirationBanner ? View.VISIBLE : View.GONE);
		if (showExpirationBanner) {
			// Measuring with 0,0 (an unspecified spec) gives the text's natural height before
			// layout. For example, a 40 px banner starts at -40 and slides down to 0 over 400 ms
			// after a 150 ms delay.
			expirationBanner.measure(0,0);
			int textHeight = expirationBanner.getMeasuredHeight();
			expirationBanner.setTranslationY(textHeight * -1);
			expirationBanner.animate()
				.translationY(0)
				.setDuration(400)
				.setStartDelay(150)
				.setInterpolator(new DecelerateInterpolator())
				.start();
		}
		
		TextView dateText = (TextView) v.findViewById(R.id.sentDateText);
		Date sentDate = new Date(batch.getCreationTimeInMillis());
		Resources res = getResources();
		Locale locale = res.getConfiguration().locale;
		String sentDateString = new SimpleDateFormat(res.getString(R.string.date_format), locale).format(sentDate);
		// Time is lowercased, so a marker such as "PM" shows as "pm"; the combined format receives
		// the date first and the time second.
		String sentTimeString = new SimpleDateFormat(res.getString(R.string.time_format), locale).format(sentDate).toLowerCase();
		String sentCombinedFormat = res.getString(R.string.date_time_combined_format);
		dateText.setText(String.format(sentCombinedFormat, sentDateString, sentTimeString));

		TextView subject = (TextView) v.findViewById(R.id.subjectText);
		View subjectDivider = v.findViewById(R.id.subjectText_divider);
		// Subject and its divider are hidden together, so a missing subject leaves no stray
		// divider line.
		if (batch.getSubject() == null || batch.getSubject().isEmpty()) {
			subject.setVisibility(View.GONE);
			subjectDivider.setVisibility(View.GONE);
		} else {
			subject.setText(batch.getSubject());
			subject.setVisibility(View.VISIBLE);
			subjectDivider.setVisibility(View.VISIBLE);
		}

		// always list-style view first
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		BatchFilesListViewFragment f = new BatchFilesListViewFragment();
		f.setBatch(batch);
		fileView = f;

		ft.replace(R.id.container_file_view, fileView);
		ft.commit();

		TextView descText = (TextView) v.findViewById(R.id.descriptionText);
		descText.setText(batch.getMessage());

		TextView expirationDetailText = (TextView) v.findViewById(R.id.expirationDetailText);
		// The expiration time is multiplied by 1000 because Date takes milliseconds.
		Date expirationDate = new Date(1000L * batch.getExpirationTime());
		String message;
		
		// Checks run in priority order: expired by downloads, then expired by time (date only),
		// then a non-positive time meaning no expiry, then a future expiry with date and time.
		// Each plural is picked by the number of files.
		if (batch.isExpiredByDownloads()) {
			message = res.getQuantityString(R.plurals.these_files_are_expired, batch.getBatchFiles().size());
		} else if (batch.isExpired()) {
			String messageFormat = res.getQuantityString(R.plurals.these_files_expired_timestamp, batch.getBatchFiles().size());
			String dateString = new SimpleDateFormat(res.getString(R.string.date_format), locale).format(expirationDate);
			message = String.format(messageFormat, dateString);
		} else if (batch.getExpirationTime() <= 0L) {
			// never expires	
			message = res.getQuantityString(R.plurals.these_files_never_expire, batch.getBatchFiles().size());
		} else {
			String messageFormat = res.getQuantityString(R.plurals.these_files_expire_timestamp, batch.getBatchFiles().size());
			String dateString = new SimpleDateFormat(res.getString(R.string.date_format), locale).format(expirationDate);
			String timeString = new SimpleDateFormat(res.getString(R.string.time_format), locale).format(expirationDate).toLowerCase();
			String combinedDateString = res.getString(R.string.date_time_combined_format, dateString, timeString);
			message = String.format(messageFormat, combinedDateString);
		}		
		expirationDetailText.setText(message);
		
		return v;
	}

	@Override
	public void onStop() {
		// Removal is skipped while the activity is paused.
		if (!((TrackerActivity) getActivity()).isPaused()) {
			getFragmentManager().beginTransaction().remove(fileView).commit();
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Id and type ordinal are the minimum needed for onCreateView to reload the batch from the
		// database.
		outState.putString(KEY_BATCH_ID, batch.getId());
		outState.putInt(KEY_BATCH_TYPE, batch.getType().ordinal());
	}
	
	public SRTBatch getBatch() {
		return batch;
	}

	public void setBatch(SRTBatch batch) {
		this.batch = batch;
	}
}
