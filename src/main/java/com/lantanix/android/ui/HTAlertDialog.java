/*
 * Builds a dialog without a window title from the ht_dialog layout, showing a title, a centered
 * message and positive and negative buttons. The static factories store the listeners, install the
 * layout, store the title and message, then call createDialog. createDialog finds the views, fills
 * in default button texts and icons plus the stored title and message, and attaches the listeners.
 * The title, message and listeners are read only inside createDialog, so they must be set before
 * it runs, and the button-text setters work only after it has found the buttons.
 */
package com.lantanix.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.util.Util;

/**
 * Custom-styled dialog with a title, a message and positive and negative
 * buttons.
 */
public class HTAlertDialog extends Dialog {

	private String title;
	private String msg;
	private View.OnClickListener positiveClickListener;
	private View.OnClickListener negativeClickListener;
	private FrameLayout contentView;
	private HTDialogFragment.HTDialogButton positiveButton;
	private HTDialogFragment.HTDialogButton negativeButton;
	/**
	 * Message text size, applied in scaled pixels through COMPLEX_UNIT_SP; the long is widened to
	 * float when passed to setTextSize.
	 */
	private final long CONTENT_TEXT_FONT_SIZE_SP = 14;
	private TextView titleTextView;

	protected HTAlertDialog(Context context) {
		super(context);
		// Android requires window features to be requested before content is added, which holds
		// here because the factory calls setContentView only after construction.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static HTAlertDialog createNewAlertDialog(Context context,
			int titleResource, int msgResource,
			View.OnClickListener positiveClickListener,
			View.OnClickListener negativeClickListener) {
		// Resolves both string resources through the context and delegates to the String overload.
		return createNewAlertDialog(context,
				context.getString(titleResource),
				context.getString(msgResource),
				positiveClickListener,
				negativeClickListener);
	}

	public static HTAlertDialog createNewAlertDialog(Context context,
			String title, String msg,
			View.OnClickListener positiveClickListener,
			View.OnClickListener negativeClickListener) {
		HTAlertDialog folderDialog = new HTAlertDialog(context);
		folderDialog.setListeners(positiveClickListener, negativeClickListener);
		folderDialog.setContentView(R.layout.ht_dialog);
		folderDialog.setCustomTitle(title);
		folderDialog.setMessage(msg);
		folderDialog.createDialog();
		return folderDialog;
	}

	public void setCustomTitle(String title) {
		this.title = title;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public void setListeners(View.OnClickListener positiveClickListener,
			View.OnClickListener negativeClickListener) {
		this.positiveClickListener = positiveClickListener;
		this.negativeClickListener = negativeClickListener;
	}

	/**
	 * The order matters: findViews fills the button, title and content fields that initViews and
	 * setUpListeners then dereference.
	 */
	public void createDialog() {
		findViews();
		initViews();
		setUpListeners();
	}

	private void setUpListeners() {
		negativeButton.setOnClickListener(negativeClickListener);
		positiveButton.setOnClickListener(positiveClickListener);
	}

	@SuppressLint("WrongViewCast")
	private void findViews() {
		// The layout containers are cast to HTDialogButton, and their textView fields are taken
		// from separate text ids rather than from each button's own child.
		negativeButton = (HTDialogFragment.HTDialogButton) findViewById(R.id.negative_button);
		positiveButton = (HTDialogFragment.HTDialogButton) findViewById(R.id.positive_button);
		negativeButton.textView = (TextView) findViewById(R.id.negative_button_text);
		positiveButton.textView = (TextView) findViewById(R.id.positive_button_text);
		titleTextView = (TextView) findViewById(R.id.title);
		contentView = (FrameLayout) findViewById(R.id.content);
	}

	private void initViews() {
		setNegativeButtonText(R.string.cancel);
		setPositiveButtonText(R.string.yes_im_sure);
		Util.setCompoundDrawablesOnTextView(negativeButton.textView,
				R.drawable.icon_cancel_tomato, 0, 0, 0);
		Util.setCompoundDrawablesOnTextView(positiveButton.textView,
				R.drawable.icon_checkmark_plain_campbell, 0, 0, 0);

		titleTextView.setText(title);
		// fillContent adds a new TextView on every call, so running createDialog twice would show
		// the message twice.
		fillContent(msg);
	}

	public void setPositiveButtonText(int txt) {
		setPositiveButtonText(getContext().getResources().getText(txt)
				.toString());
	}

	public void setNegativeButtonText(int txt) {
		setNegativeButtonText(getContext().getResources().getText(txt)
				.toString());
	}

	public void setPositiveButtonText(String txt) {
		positiveButton.textView.setText(txt);
		positiveButton.textView.postInvalidate();
	}

	public void setNegativeButtonText(String txt) {
		negativeButton.textView.setText(txt);
		negativeButton.textView.postInvalidate();
	}

	private void fillContent(String text) {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, CONTENT_TEXT_FONT_SIZE_SP);
		// The int casts truncate the dimension values to whole pixels, for example 12.75 becomes
		// 12; left and right padding share the horizontal dimension.
		textView.setPadding(
				(int) getContext().getResources().getDimension(
						R.dimen.custom_dialog_text_horizont_margin),
				(int) getContext().getResources().getDimension(
						R.dimen.custom_dialog_text_top_margin),
				(int) getContext().getResources().getDimension(
						R.dimen.custom_dialog_text_horizont_margin),
				(int) getContext().getResources().getDimension(
						R.dimen.custom_dialog_text_bottom_margin));

		contentView.addView(textView);
	}
}
