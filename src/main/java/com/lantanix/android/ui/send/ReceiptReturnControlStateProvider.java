/*
 * Reports the return-receipt send control's state: on when the send data flags return receipts as
 * enabled, available when the return-receipt policy lets the user override it, and forced or
 * recommended according to the base-class checks run with that policy class.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControlReturnReceipt;

/**
 * Send Control State Provider for the Receipt / Return Send Control.
 */
public class ReceiptReturnControlStateProvider extends SendControlBaseStateProvider
{
	@Override public boolean isEnabled(SendOperationData data)
	{
		return data.isReceiptReturnEnabled();
	}


	@Override public boolean isAvailable()
	{
		PolicySendControlReturnReceipt policy =
			PolicyManager.getInstance().getPolicy(PolicySendControlReturnReceipt.class);
		return policy.isUserOverride();
	}


	@Override public boolean isForcedByPolicy()
	{
		return isForcedByPolicy(PolicySendControlReturnReceipt.class);
	}


	@Override public boolean isRecommendedByPolicy()
	{
		return isRecommendedByPolicy(PolicySendControlReturnReceipt.class);
	}
}
