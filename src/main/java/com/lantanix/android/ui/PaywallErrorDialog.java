package com.lantanix.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.ui.iap.IAPProductsActivity;
import com.lantanix.android.util.HTServerException;

/**
 * Generic paywall error dialog with the "Choose Plan" button for upgrading accounts
 */
public class PaywallErrorDialog extends HTDialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";

	// error code returned from server 
	public static final int ERROR_CODE_SEND_MULTIPLE_FILES = 201;
	public static final int ERROR_CODE_SEND_FILES_TOO_LARGE = 16182;
	/**
	 * This key is negative, so upload stays a separate entry from send's 16182.
	 */
	public static final int ERROR_CODE_UPLOAD_FILES_TOO_LARGE = -16182;
	public static final int ERROR_CODE_SHARE_FILES_TOO_LARGE = 16180;
	public static final int ERROR_CODE_UPLOAD_EXCEEDS_QUOTA = 16181;
	public static final int ERROR_CODE_QUOTA_ALREADY_EXCEEDED = 16134;

	// detail error message for better user experience. Otherwise, a generic error message will be shown
	public static SparseIntArray paywallMessages = new SparseIntArray(6);

	static {
		paywallMessages.put(ERROR_CODE_SEND_MULTIPLE_FILES, R.string.error_lite_paywall_msg_send_multi_files);
		paywallMessages.put(ERROR_CODE_SEND_FILES_TOO_LARGE, R.string.error_lite_paywall_msg_send_too_lg_file);
		paywallMessages.put(ERROR_CODE_UPLOAD_FILES_TOO_LARGE, R.string.error_lite_paywall_msg_upload_too_lg_file);
		paywallMessages.put(ERROR_CODE_SHARE_FILES_TOO_LARGE, R.string.error_lite_paywall_msg_share_too_lg_file);
		paywallMessages.put(ERROR_CODE_UPLOAD_EXCEEDS_QUOTA, R.string.error_lite_paywall_msg_upload_exceeds_quota);   
		paywallMessages.put(ERROR_CODE_QUOTA_ALREADY_EXCEEDED, R.string.error_lite_paywall_msg_quota_already_exceeded);
	}

	/**
	 * returns if the give error code fall into one of paywall error
	 */
	public static boolean isPaywallError(int errorCode) {
		// indexOfKey is negative when the code is absent.
		return paywallMessages.indexOfKey(errorCode) >= 0;
	}

	/**
	 * create an dialog from HTServerException
	 * if the give errorCode is one of upgrade account: send larage file, upload large file, share 
	 * large file, etc, use uniquely phrased error message. otherwise use the server returned error
	 * text as error message
	 */
	public static PaywallErrorDialog createErrorDialog(HTServerException exp) {
		String title;
		String message;

		Resources res = HTApplication.getAppContext().getResources();

		// if we have a paywall message, then use built-in title/message
		int paywallMsg = paywallMessages.get(exp.getErrorCode(), -1);
		if (paywallMsg != -1) {
			title = res.getString(R.string.error_lite_paywall_title);
			message = res.getString(paywallMsg);			
		} else {
			// otherwise, use server returned title/message
			title = exp.getTitle();
			message = exp.getMessage();
		}

		return newInstance(title, message);
	}

	/** 
	 * create an dialog with specified title resource id and message resource id
	 */
	public static PaywallErrorDialog createErrorDialog(int tittleResId, int messasgeResId) {
		Resources res = HTApplication.getAppContext().getResources();

		String title = res.getString(tittleResId);
		String message = res.getString(messasgeResId);

		return newInstance(title, message);
	}

	/**
	 * Title and message travel in the arguments Bundle, so they survive when the fragment is
	 * recreated.
	 */
	private static PaywallErrorDialog newInstance(String title, String message) {
		PaywallErrorDialog dialog = new PaywallErrorDialog();

		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * shows paywall error as Toast 
	 */
	public static void showToastVersion(HTServerException exp) {
		Resources res = HTApplication.getAppContext().getResources();

		// if we have a paywall message, then use built-in message
		int paywallMsg = paywallMessages.get(exp.getErrorCode(), -1);
		String message;
		if (paywallMsg != -1) {
			message = res.getString(paywallMsg);			
		} else {
			// otherwise, use server returned message
			message = exp.getMessage();
		}

		// The application context is used, so a toast can be shown without an activity.
		Toast.makeText(HTApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSetupDialog(Dialog dlg, Bundle savedInstanceState) {
		// This assumes the dialog was built through newInstance. Without arguments, the next line
		// throws.
		Bundle args = getArguments();
        setTitle(args.getString(KEY_TITLE));

        TextView msgView = (TextView) dlg.getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
        msgView.setText(args.getString(KEY_MESSAGE));
        setView(msgView);

		// Uses the same "upgradable" preference as the menu's upgrade item. Without it only OK is
		// shown, and the other two buttons are hidden.
		if (Common.getSharedPreferences(getActivity()).getBoolean("LantaNix.upgradable", false)) {
            setButton(DialogInterface.BUTTON_NEGATIVE, R.string.no_thanks, this);
            setButton(DialogInterface.BUTTON_POSITIVE, R.string.iap_choose_plan, this);
		} else {
			setButton(DialogInterface.BUTTON_NEUTRAL, R.string.ok, this);
			setButtonVisible(DialogInterface.BUTTON_NEGATIVE, false);
			setButtonVisible(DialogInterface.BUTTON_POSITIVE, false);
		}
		
		setCancelable(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every button dismisses the dialog. Only the positive "Choose Plan" button goes on to
		// open the plan list.
		dismiss();	// go away immediately
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(getActivity(), IAPProductsActivity.class);
			startActivity(intent);
		}
	}
}
