/*
 * Overwrites send-control settings in a SendOperationData with defaults taken from server account
 * policies, which it reads through the PolicyManager singleton. Restrict access and return receipt
 * are always set to their policy's enabled flag, replacing any earlier value. Expiration is set
 * only when its policy is enabled and has a finite duration; otherwise the existing expiration is
 * left alone.
 */
package com.lantanix.android.ui.send;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicySendControl;
import com.lantanix.android.policies.model.PolicySendControlExpiration;
import com.lantanix.android.policies.model.PolicySendControlReturnReceipt;
import com.lantanix.android.policies.model.PolicySendControlVerifyRecipients;

import java.util.Calendar;

/** Initializes Send control related settings in SendOperationData model basing on Server Account policies */
public class SendOperationDataPolicySettingsInitializer {

  /**
   * Modifies a given SendOperationData model to apply policy-default values if required.
   * @param data - input SendOperationData (should not be <code>null</code>).
   */
  public static void setPolicySettings(SendOperationData data) {
    setExpirationPolicySettings(data);
    setReturnReceiptPolicySettings(data);
    setVerifyRecipientsPolicy(data);
  }

  private static void setVerifyRecipientsPolicy(SendOperationData data) {
    PolicySendControl policySendControlVrfRcpt = PolicyManager.getInstance()
      .getPolicy(PolicySendControlVerifyRecipients.class);
    // Restrict access in the model corresponds to the verify-recipients policy.
    data.setRestrictAccessEnabled(policySendControlVrfRcpt.isEnabled());
  }

  private static void setReturnReceiptPolicySettings(SendOperationData data) {
    PolicySendControl policySendControlReturnReceipt = PolicyManager.getInstance()
      .getPolicy(PolicySendControlReturnReceipt.class);
    data.setReceiptReturnEnabled(policySendControlReturnReceipt.isEnabled());
  }

  private static void setExpirationPolicySettings(SendOperationData data) {
    PolicySendControlExpiration policySendControl = PolicyManager.getInstance()
      .getPolicy(PolicySendControlExpiration.class);
    // -1 means the policy sets no expiration
    if (policySendControl.isEnabled() && policySendControl.getExpirationInMinutes() != -1L) {
      long expirationInMin = policySendControl.getExpirationInMinutes();
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, (int) expirationInMin);
      data.setExpiration(new SendExpiration(SendExpiration.ExpirationDate.CUSTOM, cal.getTime()));
    }
  }
}
