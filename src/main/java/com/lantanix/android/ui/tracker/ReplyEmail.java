/*
 * Builds a reply email from a received batch to its sender; the subject, body format and chooser
 * title come from string resources. The body format gets, in order, a files phrase pluralized by
 * the file count, the send date in the locale's short date pattern, and the file names one per
 * line.
 */
package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.content.res.Resources;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.util.Email;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReplyEmail {
	public static Email getEmail(SRTReceivedBatch receivedBatch, final Activity parentActivity) {
		// Resources come from the application context; the activity is used only by the builder.
		Resources resources = HTApplication.getAppContext().getResources();

		// construct the reply email to the sender
		Email.EmailBuilder emailBuilder = new Email.EmailBuilder(parentActivity);
		emailBuilder.recipient(receivedBatch.getSenderEmail());
		emailBuilder.subject(resources.getString(R.string.replyto_batch_email_subject));

		// construct message text
		String messageFormat = resources.getString(R.string.replyto_batch_email_message_format);
		StringBuilder fileList = new StringBuilder();
		// Each name is followed by a newline, so a non-empty list ends with one; getBatchFiles
		// must not return null here.
		for (SRTBatch.File file : receivedBatch.getBatchFiles()) {
			fileList.append(file.getName()).append("\n");
		}

		String unenumeratedFiles = resources.getQuantityString(R.plurals.files_unenumerated, receivedBatch.getBatchFiles().size());
		Locale locale = resources.getConfiguration().locale;
		String dateFormat = resources.getString(R.string.date_format_short);
		String sendDate = new SimpleDateFormat(dateFormat, locale).format(new Date(receivedBatch.getCreationTimeInMillis()));
		String messageBody = String.format(messageFormat, unenumeratedFiles, sendDate, fileList);
		emailBuilder.body(messageBody);
		emailBuilder.pickerTitle(getIntentTitle());

		return emailBuilder.build();
	}

	public static String getIntentTitle() {
		return HTApplication.getAppContext().getResources().getString(R.string.replyto_email_action_title);
	}
}
