/*
 * Shows a progress dialog that cannot be cancelled while a link for a file is generated. The link
 * is then copied to the clipboard or passed to an email chooser. The request lives in a
 * CopyLinkRetainedData fragment stored on the activity under a fixed tag. It is built from the
 * dialog's arguments on the first attach, and it starts the operation in its own onCreate. Results
 * go as events through RetainedDataWithCallback to the callback this dialog exposes in
 * getCallback. Each outcome dismisses the dialog and removes the retained data.
 */
package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lantanix.android.R;
import com.lantanix.android.operation.GenerateLinkOperation;
import com.lantanix.android.ui.HTDialogFragment;
import com.lantanix.android.util.Email;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.RetainedDataWithCallback;
import com.lantanix.android.util.Util;

/**
 * A dialog that gets shown to the user while a link to a file is generated.
 * Once the link is generated, it is either stored into the device's clipboard
 * or sent via email.
 */
public class GenerateLinkDialog extends HTDialogFragment implements RetainedDataWithCallback.IRetainedDataCallbackProvider<GenerateLinkDialog.CopyLinkRetainedData.IGenerateLinkCallback> {

	public static final String KEY_FILEID = "fileid";
	// whether the dialog is used for copying link (otherwise it will be for mailing a link)
	public static final String KEY_COPY_LINK = "copy";
	public static final String KEY_EMAIL_LINK = "email";
	// required if email link is called, otherwise not needed
	public static final String KEY_FILENAME = "filename";
	
	/**
	 * Receives results delivered by CopyLinkRetainedData. Dismissal and removal happen before the
	 * result is acted on, so the tag is free for the next request.
	 */
	private CopyLinkRetainedData.IGenerateLinkCallback callback = new CopyLinkRetainedData.IGenerateLinkCallback() {
		@Override
		public void onGenerateLinkSuccess(
				CopyLinkRetainedData.GeneratedLinkOperation operation, String link, String fileName) {
			dismiss();
			removeCurrentRetainedData();
			
			switch (operation) {
				case CopyToClipboard:
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText("Hightail file URL", link);// "label" field is not visible anywhere so can be anything
					clipboard.setPrimaryClip(clipData);
					Toast.makeText(getActivity(), R.string.action_copy_link_confirmation, Toast.LENGTH_SHORT).show();
					break;
				case SendViaEmail:
					Email email = composeEmail(link, fileName);
					
					email.send();
			}
		}
		
		// The body is the filename line and the link line, each followed by three newlines. The
		// subject and chooser title come from string resources.
		private Email composeEmail (String link, String filename) {
			Activity cxt = getActivity();
			
			String fileNameBodyPart = String.format(cxt.getString(R.string.email_link_filename),filename);
			String downloadBodyPart =  String.format(cxt.getString(R.string.email_link_download_link),link);

			String bodyContent = fileNameBodyPart + "\n\n\n" 
					+ downloadBodyPart + "\n\n\n";

			return new Email.EmailBuilder(cxt)
			.body(bodyContent)
			.subject(cxt.getString(R.string.email_link_subject))
			.pickerTitle(cxt.getString(R.string.email_link_screen_title))
			.build();
		}
		
		@Override
		public void onGenerateLinkError(HTServerException ex) {
			dismiss();
			removeCurrentRetainedData();
			
			Util.showSimpleAlertDialogFragment(ex);
		}
	};
	
	/**
	 * Sets the copy flag to true. This is what onAttach turns into CopyToClipboard.
	 */
	public static GenerateLinkDialog createCopyLinkDialog(long fileId) {
		GenerateLinkDialog generateLinkDialog = new GenerateLinkDialog();
		Bundle arguments = new Bundle(2);
		arguments.putLong(KEY_FILEID, fileId);
		arguments.putBoolean(KEY_COPY_LINK, true);
		generateLinkDialog.setArguments(arguments);
		return generateLinkDialog;
	}
	
	/**
	 * The filename is stored because the email body names the file. Copy dialogs read it back as
	 * an empty string.
	 */
	public static GenerateLinkDialog createEmailLinkDialog(long fileId, String filename) {
		GenerateLinkDialog generateLinkDialog = new GenerateLinkDialog();
		Bundle arguments = new Bundle(2);
		arguments.putLong(KEY_FILEID, fileId);
		arguments.putBoolean(KEY_EMAIL_LINK, true);
		arguments.putString(KEY_FILENAME, filename);
		generateLinkDialog.setArguments(arguments);
		return generateLinkDialog;
	}
	
	@Override
	public void onSetupDialog(Dialog dialog, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		
		setTitle(R.string.action_generate_link_progress_title);
		// Back cannot cancel the dialog and no buttons are shown. Only the result callbacks
		// dismiss it.
		setCancelable(false);
		hideButtons(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// An existing entry under the tag is reused, so a recreated dialog attaches to the request
		// already running and does not start a second one.
		CopyLinkRetainedData data = (CopyLinkRetainedData) RetainedData.getRetainedData(activity, CopyLinkRetainedData.TAG);
		if (data == null) {
			// create the data first time this case occurs, providing all necessary parameters
			Bundle args = getArguments();
			long fileId = args.getLong(KEY_FILEID);
			// Any value other than a true copy flag, including a missing one, selects
			// SendViaEmail.
			boolean isCopyLink = args.getBoolean(KEY_COPY_LINK, false);
			String filename = args.getString(KEY_FILENAME, "");
			data = new CopyLinkRetainedData();
			data.setFileId(fileId);
			data.setGeneratedLinkOperation(isCopyLink ? CopyLinkRetainedData.GeneratedLinkOperation.CopyToClipboard : CopyLinkRetainedData.GeneratedLinkOperation.SendViaEmail);
			data.setFilename(filename);
			
			data.setTargetFragment(this, 0);
			// Every field is set before storing, since the data's onCreate reads fileId to start
			// the request.
			RetainedData.setRetainedData(activity, data, CopyLinkRetainedData.TAG);
		}
	}

	@Override
	public CopyLinkRetainedData.IGenerateLinkCallback getCallback() {
		return callback;
	}
	
	private void removeCurrentRetainedData() {
		// Looked up by tag, not held in a field, so removal works after the activity has been
		// recreated.
		RetainedData data = RetainedData.getRetainedData(getActivity(), CopyLinkRetainedData.TAG);
		if (data != null) {
			RetainedData.removeRetainedData(getActivity(), data);
		}
	}

	/**
	 * Holds the request parameters and receives the GenerateLinkOperation result. It passes the
	 * result on as an event instead of calling the dialog directly. The setters must run before
	 * the fragment is created.
	 */
	public static class CopyLinkRetainedData extends RetainedDataWithCallback<CopyLinkRetainedData.IGenerateLinkCallback> implements GenerateLinkOperation.GenerateLinkCB {
		
		public static final String TAG = CopyLinkRetainedData.class.getSimpleName();
		public enum GeneratedLinkOperation {
			CopyToClipboard,
			SendViaEmail
		}
		
		/**
		 * List of callback methods that the caller can implement.
		 */
		public interface IGenerateLinkCallback {
			/**
			 * Called when the link was generated 
			 * @param operation
			 * @param link
			 * @param fileName
			 */
			public void onGenerateLinkSuccess(GeneratedLinkOperation operation, String link, String fileName);
			
			/**
			 * Called when generating the link failed 
			 * @param ex
			 */
			public void onGenerateLinkError(HTServerException ex);
		}
		
		private long fileId;
		private GeneratedLinkOperation operation;
		private String filename;
		
		public void setFileId(long fileId) {
			this.fileId = fileId;
		}
		
		public void setGeneratedLinkOperation(GeneratedLinkOperation operation) {
			this.operation = operation;
		}
		
		public void setFilename(String filename) {
			this.filename = filename;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Starts the request with the file id set before the fragment was stored. This object
			// is passed as the result handler.
			new GenerateLinkOperation(fileId, this).start();
		}
		

		@Override
		public void onPause() {
			super.onPause();
			// Removal happens only when the activity is finishing. A configuration change keeps
			// the pending request and its result.
			if (getActivity().isFinishing()) {
				RetainedData.removeRetainedData(getActivity(), this);
			}
		}
		
		@Override
		public void onSuccess(final String link) {
			// Wraps the result in an Event that the base class delivers to the current callback.
			// The operation type and filename come from the fields set when the data was created.
			submitEventToDeliver(new Event() {
				@Override
				public void deliverEvent(IGenerateLinkCallback callback) {
					callback.onGenerateLinkSuccess(operation, link, filename);
				}
			});
		}

		@Override
		public void onFailure(final HTServerException ex) {
			submitEventToDeliver(new Event() {
				@Override
				public void deliverEvent(IGenerateLinkCallback callback) {
					callback.onGenerateLinkError(ex);
				}
			});
		}
	}
}
