/*
 * Reports the expiration send control's state: it is on when the send data has an expiration date,
 * available when the expiration policy allows user override, and forced or recommended as the
 * base-class checks decide for that policy class.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControlExpiration;

/**
* Send Control State Provider for the Expiration Send Control.
*/
public class ExpirationControlStateProvider extends SendControlBaseStateProvider
{
	@Override public boolean isEnabled(SendOperationData data)
	{
		return data.getExpiration() != null;
	}


	@Override public boolean isAvailable()
	{
		PolicySendControlExpiration policy =
			PolicyManager.getInstance().getPolicy(PolicySendControlExpiration.class);
		return policy.isUserOverride();
	}


	@Override public boolean isForcedByPolicy()
	{
		return isForcedByPolicy(PolicySendControlExpiration.class);
	}


	@Override public boolean isRecommendedByPolicy()
	{
		return isRecommendedByPolicy(PolicySendControlExpiration.class);
	}
}
