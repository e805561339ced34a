/*
 * Fills in the expanded detail view for a received batch. It takes the base view built by
 * BatchExpandedFragment, treats the inherited batch as an SRTReceivedBatch, and then adjusts
 * single widgets. Recipient, divider and reminder controls are hidden and the sender line is
 * filled in. The reply and save buttons get behavior that depends on the batch's state. Each step
 * finds its widget by id in the inflated view, so those ids must exist in the base layout.
 */
package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.util.Email;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

public class ReceivedBatchExpandedFragment extends BatchExpandedFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The cast requires this fragment to be given only received batches.
		final SRTReceivedBatch receivedBatch = (SRTReceivedBatch) batch;

		setUpFromTextView(view, receivedBatch);
		setUpSaveButton(view);
		setUpReplyButton(view, receivedBatch);
		setUpToRecipientView(view);
		setUpToRecipientDivider(view);
		setUpReminderButton(view);
		return view;
	}
	
	private void setUpReminderButton(View view) {
		Button button = (Button) view.findViewById(R.id.remindButton);
		button.setVisibility(View.GONE);
	}

	private void setUpToRecipientDivider(View view) {
		View divider = view.findViewById(R.id.toRecipientTextView_divider);
		divider.setVisibility(View.GONE);
	}

	private void setUpToRecipientView(View view) {
		View toView = view.findViewById(R.id.toRecipientTextView);
		toView.setVisibility(View.GONE);
	}

	private void setUpReplyButton(View view, final SRTReceivedBatch receivedBatch) {
		Button replyButton = (Button) view.findViewById(R.id.replyButton);
		// Expired batches swap the reply action for a contact-sender email with its own label. In
		// both branches the email is built only when the button is clicked.
		if (!receivedBatch.isExpired()) {
			replyButton.setText(R.string.reply);
			replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Email email = ReplyEmail.getEmail(receivedBatch, getActivity());
					email.send();
				}
			});
		} else {
			replyButton.setText(R.string.contact_sender);
			replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Email email = ContactSenderEmail.getEmail(receivedBatch, getActivity());
					email.send();
				}
			});
		}
	}

	private void setUpFromTextView(View view, SRTReceivedBatch receivedBatch) {
		TextView fromTextView = (TextView) view.findViewById(R.id.fromText);
		Spanned fromTextSpanned = Util.htmlFormat(getResources().getString(R.string.srt_from_text), receivedBatch.getSenderEmail());
		fromTextView.setText(Util.doubleBold(fromTextSpanned));
	}

	private void setUpSaveButton(View view) {
		Button saveButton = (Button) view.findViewById(R.id.saveButton);
		// never show the save button for expired, deleted or multifile batches
		Log.i("receivedBatchExpandedFragment", "batchFiles=" + batch.getBatchFiles());
		// Hidden when the batch is expired, deleted or holds more than one file; a null file list
		// does not hide it.
		boolean hideSave = batch.isExpired() ||
				batch.getStatus() == SRTBatch.BatchStatus.DELETED ||
				(batch.getBatchFiles() != null && batch.getBatchFiles().size() > 1);

		if (hideSave) {
			saveButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
		}
		// The listener is attached even when the button is hidden, and it reads the batch field at
		// click time. It does nothing if the fragment is detached or the activity does not
		// implement HandleTileResponse.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof TrackerSentReceivedFragment.HandleTileResponse) {
					TrackerSentReceivedFragment.HandleTileResponse handle = (TrackerSentReceivedFragment.HandleTileResponse) activity;
					handle.saveFile((SRTReceivedBatch) batch);
				}
			}
		});
	}
}
