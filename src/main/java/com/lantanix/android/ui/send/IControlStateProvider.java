package com.lantanix.android.ui.send;

/**
 * Reports one send control's state from the send data and account policy.
 */
public interface IControlStateProvider
{
	boolean isEnabled(SendOperationData data);
	boolean isAvailable();

	boolean isForcedByPolicy();

	boolean isRecommendedByPolicy();
	
	/*
	 * Checks if an upgrade to a pro account is needed for this control.
	 * @return true if pro account upgrade required.
	 **/
	
	boolean isAccountUpgradeRequired();
}
