/*
 * Base fragment for one send-control toggle. It inflates the subclass's layout, binds a
 * ToggleButton, an upgrade label and a description TextView, and keeps them in step with the
 * activity's SendOperationData and an IControlStateProvider. On view creation it refreshes the
 * views and applies policy state. Each resume refreshes again, subscribes to the activity when it
 * is an ISendOperationDataProvider and attaches listeners; each pause undoes the last two in
 * reverse order. Subclasses supply the mapping from data to views and their own toggle listeners.
 */
package com.lantanix.android.ui.send;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lantanix.android.R;

/**
 * This class is a base class for SendControl fragments. Provides basic setup/update flow of
 * <code>ToggleButton</code> state and related TextViews.
 */
public abstract class SendControlFragment extends Fragment implements ISendOperationDataListener {

	/**
	 * Queried on every refresh and policy pass, so its answers may differ between calls.
	 */
	protected IControlStateProvider stateProvider;
	private final int fragmentLayoutId;

	protected ToggleButton mToggleButton;
	protected View mProLabel;
	protected TextView mTextViewToAddPolicyInfo;

	public SendControlFragment(IControlStateProvider stateProvider, int fragmentLayout) {
		this.stateProvider = stateProvider;
		fragmentLayoutId = fragmentLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(fragmentLayoutId, container, false);

		mToggleButton = (ToggleButton)view.findViewById(R.id.toggle_button);
		mProLabel = view.findViewById(R.id.pro_label);
		// The id comes from an overridable hook; if the layout has no view with that id the field
		// stays null and the policy text step is skipped.
		mTextViewToAddPolicyInfo = (TextView) view.findViewById(getTextViewIdToAppendPolicyRequirementInfo());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		updateViews();
		applyPolicySettings();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing before setViewListeners means toggle changes made while loading state reach
		// no change listener, since onPause cleared it or none was set yet.
		updateViews();
		registerSendOperationDataListener();
		setViewListeners();
	}

	@Override
	public void onPause() {
		// Teardown mirrors onResume in reverse, so no data or toggle callback reaches this
		// fragment while it is paused.
		unsetViewListeners();
		unregisterSendOperationDataListener();
		super.onPause();
	}

	protected void unsetViewListeners() {
		mToggleButton.setOnCheckedChangeListener(null);
	}

	/**
	 * The data is null when the host activity is not an ISendOperationDataProvider; the upgrade
	 * label is still refreshed in that case.
	 */
	protected void updateViews() {
		SendOperationData sendOperationData = getSendOperationData();
		if (sendOperationData != null) {
			updateViews(sendOperationData);
		}

		boolean accountUpgradeRequired = stateProvider.isAccountUpgradeRequired();
		if (accountUpgradeRequired) {
			mProLabel.setVisibility(View.VISIBLE);
		} else {
			mProLabel.setVisibility(View.GONE);
		}
	}

	protected abstract void updateViews(SendOperationData sendOperationData);
	protected abstract void setViewListeners();

	protected void applyPolicySettings() {
		boolean allowedToChange = stateProvider.isAvailable();
		boolean upgradable = stateProvider.isAccountUpgradeRequired();
		// Enabled when the control is available or the account can be upgraded. An unavailable but
		// upgradable control stays tappable so setListenerForSwitch can send the tap to the
		// upgrade flow; an unavailable, non-upgradable control is disabled.
		mToggleButton.setEnabled(allowedToChange || upgradable);
		if(getStateProvider().isForcedByPolicy()) {
			addForcedByPolicyInfo();
		}
	}

	protected SendOperationData getSendOperationData() {
		return (getActivity() instanceof ISendOperationDataProvider)
					? ((ISendOperationDataProvider)getActivity()).getSendOperationData()
					: null;
	}

	protected void registerSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider)getActivity()).addSendOperationDataListener(this);
		}
	}

	protected void unregisterSendOperationDataListener() {
		if (getActivity() instanceof ISendOperationDataProvider) {
			((ISendOperationDataProvider)getActivity()).removeSendOperationDataListener(this);
		}
	}

	@Override
	public void onUpdate(SendOperationData sendData) {
		updateViews(sendData);
	}

	/**
	 * No-op defaults, inherited by subclasses that have nothing to check or save.
	 */
	@Override
	public void onValidateRequest(SendOperationData sendData) throws IllegalArgumentException {
		// do nothing
	}

	@Override
	public void onSaveRequest(SendOperationData sendData) {
		// do nothing
	}

	/**
	 * Accounts that need an upgrade get a listener that opens the pro-feature flow instead of the
	 * subclass's own handler.
	 */
	protected void setListenerForSwitch(CompoundButton.OnCheckedChangeListener defaultListener) {
		if (stateProvider.isAccountUpgradeRequired()) {
			mToggleButton.setOnCheckedChangeListener(new OnProFeatureSelectedListener(
	      		getFragmentManager()));
	  	} else {
	  		mToggleButton.setOnCheckedChangeListener(defaultListener);
	  	}
	}

	protected IControlStateProvider getStateProvider() {
		return stateProvider;
	}

	protected int getTextViewIdToAppendPolicyRequirementInfo() {
		return R.id.send_control_description;
	}

	/**
	 * Called from applyPolicySettings, which this class runs only from onViewCreated, so the
	 * sentence is added once per inflated view.
	 */
	protected void addForcedByPolicyInfo() {
		if (mTextViewToAddPolicyInfo != null) {
			// The separator always leaves one period and a space: 'Notify me' and 'Notify me.'
			// both become 'Notify me. ' before the policy sentence follows.
			String originalString = mTextViewToAddPolicyInfo.getText().toString();
			StringBuilder buffer = new StringBuilder(originalString);
			if (!originalString.endsWith(".")) {
				buffer.append(". ");
			} else {
				buffer.append(" ");
			}
			// The span starts at the length after the separator. For 'Notify me. ' that is 11, so
			// only the appended sentence gets the policy colour.
			int originalStringSize = buffer.length();
			String appendedString = getActivity().getText(R.string.policy_send_control_required_by_your_company).toString();
			buffer.append(appendedString);
			Spannable spannable = new SpannableString(buffer.toString());
			int spanColor = getActivity().getResources().getColor(R.color.policy_requirement_text_color);
			spannable.setSpan(
					new ForegroundColorSpan(spanColor),
					originalStringSize,
							appendedString.length() + originalStringSize,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTextViewToAddPolicyInfo.setText(spannable);
		}
	}
}
