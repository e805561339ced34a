package com.lantanix.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantanix.android.BaseActivity;
import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.util.Util;

/**
 * DialogFragment using the custom HT dialog layout: a title, a content area
 * and positive, negative and neutral buttons.
 */
public abstract class HTDialogFragment extends DialogFragment implements View.OnClickListener,
		NetworkStateHolder.NetworkStateListener {

	private static final int BUTTON_NEGATIVE = -2;
	private static final int BUTTON_NEUTRAL = -3;
	private static final int BUTTON_POSITIVE = -1;

	private TextView title;
	private ProgressBar progressBar;
	private FrameLayout content;
	private View buttonBar;
	/**
	 * Keys are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL. Every buttonId
	 * parameter below must be one of these, or get returns null. The array grows past the initial
	 * capacity of 2 to hold all three.
	 */
	private SparseArray<HTDialogButton> buttons = new SparseArray<HTDialogButton>(2);
 
	@SuppressLint("WrongViewCast")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because the dialog has its own layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// We must inflate the view to get the IDs from, then set it on the builder before continuing below.
		View view =  inflater.inflate(R.layout.ht_dialog, null);
		// The view must be set on the builder before create() builds the dialog.
		builder.setView(view);
		title = (TextView)view.findViewById(R.id.title);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		content = (FrameLayout)view.findViewById(R.id.content);


		HTDialogButton positiveButton = (HTDialogButton)view.findViewById(R.id.positive_button);
		positiveButton.textView = (TextView)view.findViewById(R.id.positive_button_text);
		buttons.append(DialogInterface.BUTTON_POSITIVE, positiveButton);

		HTDialogButton negativeButton = (HTDialogButton)view.findViewById(R.id.negative_button);
		negativeButton.textView = (TextView)view.findViewById(R.id.negative_button_text);
		Util.setCompoundDrawablesOnTextView(negativeButton.textView, R.drawable.icon_cancel_tomato, 0, 0, 0);
		Util.setCompoundDrawablesOnTextView(positiveButton.textView, R.drawable.icon_checkmark_plain_campbell, 0, 0, 0);
		buttons.append(DialogInterface.BUTTON_NEGATIVE, negativeButton);
		
		HTDialogButton neutralButton = (HTDialogButton)view.findViewById(R.id.neutral_button);
		neutralButton.textView = (TextView)view.findViewById(R.id.neutral_button_text);
		buttons.append(DialogInterface.BUTTON_NEUTRAL, neutralButton);


		for (int i = 0; i < buttons.size(); i++) {
			// Every button routes to onClick here, which maps the view back to its key.
			buttons.valueAt(i).setOnClickListener(this);
		}

		buttonBar = view.findViewById(R.id.button_bar);

		Dialog dialog = builder.create();
		// Tapping outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(true);

		// Runs after all views are found, so subclasses may call setTitle, setButton and the rest
		// here. Those setters use fields set only in this method and must not run before it.
		onSetupDialog(dialog, savedInstanceState);

		return dialog;
	}

	/**
	 * Subclasses override this to configure their dialog appropriately - setup
	 * button text/icons/visibility/onclicks, dialog title, view content etc.
	 */
	public abstract void onSetupDialog(Dialog dialog, Bundle savedInstanceState);

	/**
	 * Set the title of the dialog fragment.
	 */
	public void setTitle(int resourceId) {
		title.setText(resourceId);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * Set the content view in the content region.
	 */
	public void setView(View v) {
		content.addView(v);
	}

	/**
	 * Set the button to the resource ID, and the listener to the listener.
	 * Also make the button visible.
	 */
	public void setButton(int buttonId, int stringId, DialogInterface.OnClickListener listener) {
		HTDialogButton dlgButton = buttons.get(buttonId);
		dlgButton.textView.setText(stringId);
		// onClick calls this listener, so a button made visible must have one set here.
		dlgButton.clickListener = listener;
		setButtonVisible(buttonId, true);
	}

	/**
	 * Show or hide the button with the buttonId specified
	 */
	public void setButtonVisible(int buttonId, boolean visible) {
		HTDialogButton dlgButton = buttons.get(buttonId);
		// GONE also frees the button's space in the bar.
		dlgButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Set the button, with the resource ID, the listener, the text color and the drawable icon resource ID. Then makes the button visible.
	 */
	public void setButton(int buttonId, int stringId, int colorId, int drawableId, DialogInterface.OnClickListener listener) {
		setButton(buttonId, stringId, listener);
		TextView okText = buttons.get(buttonId).textView;
		okText.setTextColor(getResources().getColor(colorId));
		Util.setCompoundDrawablesOnTextView(okText, drawableId, 0, 0, 0);
	}


	/**
	 * Shows/hides all the buttons
	 */
	public void hideButtons(boolean doHide) {
		// Hide the whole button bar that the individual buttons are in.
		buttonBar.setVisibility(doHide ? View.GONE : View.VISIBLE);
	}

	public void enableProgress(boolean enabled) {
		// Use INVISIBLE, not GONE, so that the progress bar keeps its space in the layout.
		progressBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Disables/enables specified button with BUTTON ID (-1, -2 or -3)
	 */
	public void enableButton(int whichButton, boolean enabled) {
		// Goes through HTDialogButton.setEnabled, which also weighs network state once a net
		// listener exists.
		buttons.get(whichButton).setEnabled(enabled);
	}
	
	/**
	 * Disables the specified button whenever a network connection is not available.
	 */
	public void disableButtonWhenOffline(int whichButton) {
		HTDialogButton button = buttons.get(whichButton);
		// One listener per button, so repeated calls do not create or register another.
		if (button.netListener == null) {
			button.netListener = button.createNetListenerForButton();
			NetworkStateHolder.registerListener(button.netListener);
		}
	}

	/**
	 * Subclasses should override this to update their dialog content/texts
	 * after network availability has changed.
	 */
	@Override
	public void onNetworkConnectionChanged(boolean netAvailable) {
	}


	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregisterListener in onPause, so no callbacks arrive while paused.
		NetworkStateHolder.registerListener(this);
		// Manually check once for initialization
		onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());

		// Make sure any necessary network state listeners are re-registered.
		for (int i = 0; i < buttons.size(); i++) {
			HTDialogButton button = buttons.valueAt(i);
			if (button.netListener != null) {
				// Button listeners are unregistered in onPause, so they are registered again here.
				NetworkStateHolder.registerListener(button.netListener);
			}
		}
	}

	@Override
	public void onPause() {
		NetworkStateHolder.unregisterListener(this);
		// Make sure any necessary network state listeners are unregistered.
		for (int i = 0; i < buttons.size(); i++) {
			HTDialogButton button = buttons.valueAt(i);
			if (button.netListener != null) {
				NetworkStateHolder.unregisterListener(button.netListener);
			}
		}
		super.onPause();
	}

	/**
	 * Handles click on every button, and calls the button's listener with the button's ID.
	 */
	@Override
	public void onClick(View v) {
		// This listener is only registered on the buttons of this dialog.
		HTDialogButton button = (HTDialogButton)v;
		// indexOfValue matches by reference, which yields the DialogInterface button key passed to
		// the listener.
		int whichButton = buttons.keyAt(buttons.indexOfValue(button));
		button.clickListener.onClick(getDialog(), whichButton);
	}
	
	/**
	 * Shows this dialog over the current foreground activity, if there is one and it
	 * is neither paused nor finishing.
	 * @return true if the dialog was shown in the active foreground activity, and false if the dialog
	 * could not be shown.
	 */
	public boolean showInForeground() {
		BaseActivity foreground = HTApplication.getForegroundActivity();
		// Showing on a paused or finishing activity is skipped, and false is returned to the
		// caller.
		if (foreground != null && !foreground.isPaused() && !foreground.isFinishing()) {
			show(foreground.getFragmentManager(), "error");
			return true;
		}
		return false;
	}
	
	/**
	 * Defines a faded darkening when an HTDialogButton is disabled.
	 */
	private static final float HTDIALOG_BUTTON_DISABLED_ALPHA = 0.40f;
	/**
	 * Custom HT Dialog button that can be enabled/disabled, optionally depending on network availability.
	 */
	public static class HTDialogButton extends LinearLayout {
		/**
		 * The enabled state the caller asked for, kept apart from the view's real state, which may
		 * be off because the network is down.
		 */
		protected boolean enabled = true;
		// Content view textView is at the 0th index.
		private static final int TEXTVIEW_IDX = 0;
		protected TextView textView = (TextView)getChildAt(TEXTVIEW_IDX);

		/** Listener for network state, which will determine when this button is disabled. */
		protected NetworkStateHolder.NetworkStateListener netListener;

		protected DialogInterface.OnClickListener clickListener;

		public HTDialogButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public HTDialogButton(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Creates a network listener object and returns the same object. Also sets the member listener to the return value.
		 */
		protected NetworkStateHolder.NetworkStateListener createNetListenerForButton() {
			netListener = new NetworkStateHolder.NetworkStateListener() {
				@Override
				public void onNetworkConnectionChanged(boolean networkAvailable) {
					// Enabled only if it was intended to be enabled, and also so is network availability.
					setEnabledInternal(enabled && networkAvailable);
				}	
			};
			
			return netListener;
		}

		/** Simply records whether the button is intended to be enabled, and puts it in the correct enabled/disabled state depending on network connectivity. */
		@Override
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			// With a network listener, the network state decides as well.
			if (netListener != null) {
				// Recomputes from the current network state, so a button asked to be enabled stays
				// disabled while offline.
				netListener.onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
			}
			else {
				setEnabledInternal(enabled);
			}
		}
		
		private void setEnabledInternal(boolean enabled) {
			super.setEnabled(enabled);
			// Disabled buttons are faded to 40% alpha instead of changing their drawables.
			setAlpha(enabled ? 1.0f : HTDIALOG_BUTTON_DISABLED_ALPHA);
		}
		
		/** Sets the text on this HT Dialog Button. */
		public void setText(CharSequence text) {
			// Reads child 0 again, so the layout must keep the TextView as the button's first
			// child.
			TextView textView = (TextView)getChildAt(TEXTVIEW_IDX);
			textView.setText(text);
		}
	}
}
