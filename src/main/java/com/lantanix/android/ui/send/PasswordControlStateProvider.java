/*
 * Reports the password send control's state: on when the send data holds a non-null password, so
 * clearing it in EditPasswordDialog switches it off; available when the password policy allows
 * user override; forced or recommended per the base-class checks.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControlPassword;

/**
 * State Provider for the Password Send Control.
 */
public class PasswordControlStateProvider extends SendControlBaseStateProvider
{
	@Override public boolean isEnabled(SendOperationData data)
	{
		return data.getPassword() != null;
	}


	@Override public boolean isAvailable()
	{
		PolicySendControlPassword policy =
			PolicyManager.getInstance().getPolicy(PolicySendControlPassword.class);
		return policy.isUserOverride();
	}


	@Override public boolean isForcedByPolicy()
	{
		return isForcedByPolicy(PolicySendControlPassword.class);
	}


	@Override public boolean isRecommendedByPolicy()
	{
		return isRecommendedByPolicy(PolicySendControlPassword.class);
	}
}
