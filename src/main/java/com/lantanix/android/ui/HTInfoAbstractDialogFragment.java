package com.lantanix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantanix.android.R;

/**
 * Abstract Dialog Fragment that displays a message to the user and has an OK
 * button. 
 * <br>
 * Subclasses must implement onSetupDialog
 */
public abstract class HTInfoAbstractDialogFragment extends DialogFragment
		implements View.OnClickListener {

	private TextView title;
	private TextView message;
	private Button neutralButton;
	private DialogInterface.OnClickListener onClickListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because the dialog has its own layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = inflater.inflate(R.layout.ht_info_dialog, null);
		builder.setView(view);
		title = (TextView) view.findViewById(R.id.title);
		message = (TextView) view.findViewById(R.id.dialog_message);

		neutralButton = (Button) view.findViewById(R.id.ok_button);
		// All clicks go through onClick, which calls the optional listener.
		neutralButton.setOnClickListener(this);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// The title and message setters use fields set just above, so they are valid only from
		// here on.
		onSetupDialog(dialog, savedInstanceState);

		return dialog;
	}

	/**
	 * Subclasses can override this to configure their dialog appropriately -
	 * setup dialog title, message, etc.
	 */
	public abstract void onSetupDialog(Dialog dialog,
			Bundle savedInstanceState);

	public void setNeutralButtonListener(DialogInterface.OnClickListener listener) {
		// The listener may be set at any time before the click, including after the dialog is
		// shown.
		onClickListener = listener;
	}

	public void setTitle(int resourceId) {
		title.setText(resourceId);
	}
	
	public void setMessage(int resourceId) {
		message.setText(resourceId);
	}
	
	public void setMessageAndTitle(String messageText, String titleText) {
		title.setText(titleText);
		message.setText(messageText);
	}

	/**
	 * Handles click on the neutral button, and calls the neutral button
	 * listener, if set.
	 */
	@Override
	public void onClick(View v) {
		// With no listener the click does nothing. This method never dismisses the dialog.
		if (v == neutralButton && onClickListener != null) {
			onClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);
		}

	}
}
