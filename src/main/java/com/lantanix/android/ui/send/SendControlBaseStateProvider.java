/*
 * Base for control state providers. It derives whether an account upgrade is needed, and whether a
 * control is forced or only recommended, from PolicyManager send-control policies.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.Common;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControl;

public abstract class SendControlBaseStateProvider implements IControlStateProvider {
	private static final String TAG = SendControlBaseStateProvider.class.getSimpleName();
	
	@Override
	public boolean isAccountUpgradeRequired() {
		// True only when the subclass reports the control unavailable and the account is a lite
		// one.
		return !isAvailable() && Common.isLiteAccount();
	}
	
	protected boolean isForcedByPolicy(Class<? extends PolicySendControl> policyClass) {
		PolicySendControl policy = PolicyManager.getInstance().getPolicy(policyClass);
		// Enabled without user override means forced; enabled with override, below, means only
		// recommended.
		return policy.isEnabled() && !policy.isUserOverride();
	}
	
	protected boolean isRecommendedByPolicy(Class<? extends PolicySendControl> policyClass) {
		PolicySendControl policy = PolicyManager.getInstance().getPolicy(policyClass);
		return policy.isEnabled() && policy.isUserOverride();
	}
}
