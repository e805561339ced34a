package com.lantanix.android.ui.send;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControlVerifyRecipients;

/**
 * State Provider for the Restrict Access Send Control, which maps to the verify-recipients policy.
 */
public class RestrictAccessControlStateProvider extends SendControlBaseStateProvider
{
    @Override public boolean isEnabled(SendOperationData data)
    {
        return data.isRestrictAccessEnabled();
    }


    /**
     * Available only when the verify-recipients policy allows the user to override it.
     */
    @Override public boolean isAvailable()
    {
        PolicySendControlVerifyRecipients policy =
            PolicyManager.getInstance().getPolicy(PolicySendControlVerifyRecipients.class);
        return policy.isUserOverride();
    }


    @Override public boolean isForcedByPolicy()
    {
        return isForcedByPolicy(PolicySendControlVerifyRecipients.class);
    }


    @Override public boolean isRecommendedByPolicy()
    {
        return isRecommendedByPolicy(PolicySendControlVerifyRecipients.class);
    }
}
