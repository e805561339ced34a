/*
 * Binds the send composer's recipients field, message field and file-count label to the
 * SendOperationData of the host activity, when that activity is an ISendOperationDataProvider, and
 * launches the file pickers that fill that data. The views are filled once in onCreateView, and
 * the wiring to views outside this layout waits for onActivityCreated. The fragment receives
 * validate and save requests only between onResume and onPause. Picker results add the non-empty
 * files, rewrite the default message and refresh the labels. A cancelled pick finishes the
 * activity, and a pick of only empty files can reopen the picker once the error dialog is
 * confirmed.
 */
package com.lantanix.android.ui.send;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.ui.SoftKeyboardVisibilityDetector;
import com.lantanix.android.ui.picker.device.DevicePicker;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.SimpleAlertDialog;
import com.lantanix.android.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendComposerBasicControlsFragment extends Fragment implements ISendOperationDataListener, View.OnClickListener, SimpleAlertDialog.AlertDialogCallback {
	
	private static final String TAG = SendComposerBasicControlsFragment.class.getSimpleName();
	
	/**
	 * onActivityResult uses this request code to tell workspace picks apart; it hands every other
	 * request code to the device-picker handling.
	 */
	private static final int REQUEST_CODE_PICK_FILES_FROM_WORKSPACE = 3;
	
	private RecipientEditTextView mRecipientsEditText;
	private ImageView mPlusButton;
	private TextView mFiles;
	private OptionalMessageEditText mMessageEditText;
	
	/**
	 * Set when a device pick yielded only empty files, so that confirming the error dialog
	 * relaunches the picker. It is kept across recreation through the saved instance state.
	 */
	private boolean showPickerAgain = false;
	private static final String KEY_SHOW_PICKER_AGAIN = "show_picker_again";
	
	private static final int ALERT_DIALOG = 0;

	private ViewGroup sendToContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View root = inflater.inflate(R.layout.fragment_send_composer_basic_controls, container, false);
	    
	    sendToContainer = (ViewGroup)root.findViewById(R.id.send_to_container);
	    
		mRecipientsEditText = (RecipientEditTextView) root.findViewById(R.id.send_to);
	    // Stops ancestors from intercepting the gesture, so a scrolling parent does not take
	    // touches meant for the recipients field. Returning false leaves the field's own handling
	    // of the event intact.
	    mRecipientsEditText.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
		   }
		});
	    mMessageEditText = (OptionalMessageEditText) root.findViewById(R.id.send_message);
	    
	    mPlusButton = (ImageView) root.findViewById(R.id.plus_button);
	    mPlusButton.setOnClickListener(this);
	    
	    mFiles = (TextView) root.findViewById(R.id.send_files);
	    
	    // Only showPickerAgain comes from the bundle; initViews refills the field contents from
	    // the shared SendOperationData instead.
	    restoreState(savedInstanceState);
	    
	    initViews();  
	    
	    return root;
	}

	private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
			this.showPickerAgain = savedInstanceState.getBoolean(KEY_SHOW_PICKER_AGAIN, false);
        }
	}

	private void initOptionalMessageEditText() {
		// Looks up views outside this fragment's layout through the root view. It therefore relies
		// on this fragment's view already sitting in the activity's hierarchy next to the
		// advanced-controls container and the separator, which is why it runs from
		// onActivityCreated and not from onCreateView.
		View root = getView().getRootView();
		View advancesControlsContainer = root.findViewById(R.id.container_send_composer_advanced_controls);
		View basicControlsContainer = root.findViewById(R.id.container_send_composer_basic_controls);
		View filesView = basicControlsContainer.findViewById(R.id.send_files);
		View spacer = basicControlsContainer.findViewById(R.id.basic_container_spacer);
		View separator = root.findViewById(R.id.compose_container_separator);
		mMessageEditText.addViews(advancesControlsContainer, filesView,spacer, separator); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initRecipientEditText();
		initOptionalMessageEditText();
		handleSoftKeyboardChanges();
	}

	private void initRecipientEditText() {
		// The RFC 822 tokenizer splits the typed text on address separators into separate
		// recipient tokens.
		mRecipientsEditText.setTokenizer( new Rfc822Tokenizer() );
		mRecipientsEditText.initDefaultList();
		mRecipientsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The container's selected state mirrors the field's focus, so the whole "send to"
				// row reacts when the field gains or loses focus.
				if (sendToContainer != null) {
					sendToContainer.setSelected(hasFocus);
				}
			}
		});
		
	}

	private void handleSoftKeyboardChanges() {
		Activity activity = getActivity();
		if (activity != null) {		
			// Both casts fail unless the parent container is a SoftKeyboardVisibilityDetector and
			// the message view inside the basic controls container implements
			// SoftKeyboardListener. The lookup goes through the activity, so it only finds them
			// once the layout is attached.
			SoftKeyboardVisibilityDetector layout = (SoftKeyboardVisibilityDetector)activity.findViewById(R.id.controls_parent_container);

			layout.setSoftKeyboardListener(
					(SoftKeyboardListener) activity.findViewById(R.id.container_send_composer_basic_controls)
					.findViewById(R.id.send_message));
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		registerSendOperationDataListener();
	}

	@Override
	public void onPause() {
		// Focus is cleared and the keyboard hidden before unregistering. After unregistering,
		// validate and save requests from the activity no longer reach this fragment.
		getView().clearFocus();
		Util.hideKeyboard(getActivity(), getView());
		unregisterSendOperationDataListener();
		super.onPause();
	}
	
	private void registerSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider) getActivity()).addSendOperationDataListener(this);
		}
	}
	
	private void unregisterSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider) getActivity()).removeSendOperationDataListener(this);
		}
	}
	
	/**
	 * When the host activity is not a provider, nothing is filled and the fields stay as inflated.
	 */
	private void initViews() { 
		SendOperationData sendOperationData = getSendOperationData();
		if(sendOperationData != null) {
			updateRecipients(sendOperationData);
			updateMessage(sendOperationData);
			updateFiles(sendOperationData);
		}
	}
	
	
	private SendOperationData getSendOperationData() {
		return (getActivity() instanceof ISendOperationDataProvider) ? ((ISendOperationDataProvider) getActivity()).getSendOperationData() : null;
	}
	
	
	private void updateFiles(SendOperationData sendOperationData) {
        int filesCount = sendOperationData.getFiles().size();
        // The count both selects the plural form and is inserted into it; for example, 2 picks the
        // plural wording and shows 2.
        mFiles.setText(getActivity().getResources().getQuantityString(R.plurals.files, filesCount, filesCount));
	}

	private void updateMessage(SendOperationData sendOperationData) {
		mMessageEditText.setText(sendOperationData.getMessage());
	}

	private void updateRecipients(SendOperationData sendOperationData) {
		String recipientsString = RecipientsHelper.collectionToString(sendOperationData.getRecipients());
        mRecipientsEditText.setText(recipientsString);
	}

	public void startFilesPicker() {
		// Assumes the host activity is a provider. A send mode other than the two handled here
		// launches nothing.
		switch(getSendOperationData().getSendMode()) {
			case FromDevice:
				DevicePicker.launchPicker(this, DevicePicker.Action.SEND);
				break;
				
			case FromWorkspace:
				startWorkspaceFilesPicker();
				break;
		}
	}

	private void startWorkspaceFilesPicker() {
		Intent intent = WorkspacePickerActivity.getLaunchIntent();
		startActivityForResult(intent, REQUEST_CODE_PICK_FILES_FROM_WORKSPACE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, including the device picker's own, goes to the device handler,
		// which lets DevicePicker interpret it.
		if(requestCode == REQUEST_CODE_PICK_FILES_FROM_WORKSPACE) {
			handleFilesPickedFromWorkspace(resultCode, data);
		} else {
			handleFilesPickedFromDevice(requestCode, resultCode, data);
		}
	}

	private void handleFilesPickedFromDevice(int requestCode, int resultCode, Intent data) {
		boolean displayEmptyFileDialog = false;
		// A null list means the pick was cancelled, and the activity is finished.
		List<String> paths = DevicePicker.getPickedFileFromActivityResult(getActivity(), requestCode, resultCode, data);		
		if (paths != null) {
			SendOperationData sendOperationData = getSendOperationData();
			for(String file : paths) {
				// File.length() returns 0 both for empty files and for paths that do not exist.
				// Both kinds are skipped and only raise the dialog flag.
				if (new File(file).length() > 0) {
					sendOperationData.addFile(file);
				} else  {
					displayEmptyFileDialog = true;
				}
			}
			// Worked cases: picking three paths, one of them empty, adds two files and shows the
			// dialog with showPickerAgain false. Picking one empty path with nothing added before
			// leaves the list empty, so the dialog shows with showPickerAgain true and confirming
			// it reopens the picker. getFiles() also holds files from earlier picks, so the
			// emptiness check and the count include them.
			if (displayEmptyFileDialog && sendOperationData.getFiles().isEmpty()) {
				this.showPickerAgain = true;
				showEmptyFileDialog();
			} else {
				if (displayEmptyFileDialog) {
					this.showPickerAgain = false;
					showEmptyFileDialog();
				}
				// The default message names the first file taken and counts the files taken;
				// skipped empty files are left out.
				sendOperationData.setMessage(SendComposerActivity.Builder.createDefaultMessage(sendOperationData.getSendMode(),
						sendOperationData.getFiles().iterator().next(), sendOperationData.getFiles().size()));
				updateMessage(sendOperationData);
				updateFiles(sendOperationData);
			}
		} else {
			handleSendOperationCancelled();
		}
	}

	private void showEmptyFileDialog() {
		SimpleAlertDialog mAlertDialog = 
				SimpleAlertDialog.newInstance(getString(R.string.error_default_title),
												getString(R.string.empty_file_dialog_send_msg), 
												android.R.string.ok, false);
		// The target fragment lets the dialog call back onConfirm or onCancel here.
		// showPickerAgain is already set by the caller before the dialog shows.
		mAlertDialog.setTargetFragment(this, ALERT_DIALOG);
		mAlertDialog.show(getFragmentManager(), TAG);
	}

	private void handleSendOperationCancelled() {
		// Backing out of a picker abandons the whole send by closing the composer activity.
		getActivity().finish();
	}

	/**
	 * Add selected workspace files to send operation data.
	 * If the activity result is not OK then the activity is finished.
	 */
	private void handleFilesPickedFromWorkspace(int resultCode, Intent data) { 
		if(resultCode == Activity.RESULT_OK) {
			SendOperationData sendOperationData = getSendOperationData();		
			// Without extras the result is ignored and the data stays unchanged.
			Bundle extras = data.getExtras();
			if(extras != null) {
				@SuppressWarnings("unchecked")
				ArrayList<Long> returnedData = (ArrayList<Long>) extras.getSerializable("com.lantanix.android.ui.send.WorkspacePickerActivity.PICKED_WORKSPACE_FILES"); 
				// Workspace ids are stored as decimal strings in the same file list as device
				// paths; for example, id 42 becomes "42".
				for(Long id : returnedData) {
					sendOperationData.addFile(id.toString());
				}
				// Unlike the device path, the message uses the file name sent back by the picker
				// and the count of ids from this pick only, not the whole file list.
				sendOperationData.setMessage(SendComposerActivity.Builder.createDefaultMessage(sendOperationData.getSendMode(), extras.getString("com.lantanix.android.ui.send.WorkspacePickerActivity.PICKED_WORKSPACE_FILE_NAME"), returnedData.size()));
				updateMessage(sendOperationData);
				updateFiles(sendOperationData);
			}
		} else {
			handleSendOperationCancelled();
		}
	}

	/**
	 * No refresh here: these fields change only through this fragment's own picker handling and
	 * initial fill.
	 */
	@Override
	public void onUpdate(SendOperationData sendOperationData) {
	}

	@Override
    public void onValidateRequest(SendOperationData sendOperationData) throws IllegalArgumentException {
		// Checks run before storing. Blank or invalid recipients throw IllegalArgumentException to
		// the caller before anything is written into the data.
		checkIfRequiredFieldsAreNotEmpty();
		storeRecipientInSendOperationData();
	}
	
	private void checkIfRequiredFieldsAreNotEmpty() {
		String emails = mRecipientsEditText.getText().toString().trim();
		// Trimming makes whitespace-only input count as empty.
		if("".equals(emails)) {
			mRecipientsEditText.setError(getString(R.string.empty_field_error));
			throw new IllegalArgumentException();
		}
		// The error is cleared only when this call returns without throwing.
		Util.validateEmailsStrings(getView().getContext(), mRecipientsEditText, emails);
		mRecipientsEditText.setError(null);
	}
	
	@Override
    public void onSaveRequest(SendOperationData sendOperationData) {
		// Recipients are stored before the message. An IllegalArgumentException from the
		// recipients is logged and not passed on, and the message is then not stored.
		try {
			storeAllInSendOperationData();
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Error on save: " + e);
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is written only when true; restoreState reads a missing key as false.
		if(showPickerAgain) {
			outState.putBoolean(KEY_SHOW_PICKER_AGAIN, showPickerAgain);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void storeAllInSendOperationData() {
		storeRecipientInSendOperationData();
		storeMessageInSendOperationData();
	}
	
	private void storeMessageInSendOperationData() {
		getSendOperationData().setMessage(mMessageEditText.getText().toString());
	}

	private void storeRecipientInSendOperationData() {		
		try {
			// Any failure while reading or adding the addresses marks the field with the
			// invalid-email error and is rethrown. The error is cleared only on success.
			List<String> resultList = mRecipientsEditText.getEmailList();
			String[] recipients = resultList.toArray(new String[resultList.size()]);
			getSendOperationData().addRecipients(recipients);
		} catch (Exception e) {
			mRecipientsEditText.setError(getString(R.string.recipient_invalid_email));
			throw e;
		}
		mRecipientsEditText.setError(null);
	}

	@Override
	public void onClick(View v) {
		// Only the plus button is handled; clicks from other views are ignored.
		switch (v.getId()) {
			case R.id.plus_button:
				showDropDownContactList();
				AnalyticsManager.getInstance().trackEvent("send/addcontacts");
				break;
		}
	}

	private void showDropDownContactList() {		
		if (mRecipientsEditText != null) {
			mRecipientsEditText.showContactList();
		}
	}

	@Override
	public void onConfirm() {
		// Confirming reopens the picker only after a pick that produced only empty files;
		// otherwise it just closes the dialog.
		if(showPickerAgain) {
			startFilesPicker();
		}
	}

	/**
	 * Dismissing without confirming leaves showPickerAgain as it was.
	 */
	@Override
	public void onCancel() {
		
	}
}
