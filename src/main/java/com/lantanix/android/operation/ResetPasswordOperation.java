/*
 * Asks MobCom to reset the password of the account with the given email and reports the outcome
 * through ResetCallback; cancel drops the callback so a later result goes unreported.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;

public class ResetPasswordOperation implements MobCom.MCSimpleCompleteCB {

   public interface ResetCallback {
      public void onResetPasswordSuccess();

      public void onResetPasswordFail(HTServerException exception);
   }

   private ResetCallback callback;

   public void resetPassword(String userEmail, ResetCallback callback) {
      MobCom comLib = MobComHolder.getMobComInst();
      comLib.resetUserPassword(userEmail, this);
      // Each call replaces the stored callback, so only the latest caller hears results.
      this.callback = callback;
   }

   @Override
   public void onCompleteCB(int statusCode, String errorMessage, String errorTitle)   {
      // Status 0 means success; any other value becomes an HTServerException carrying the code,
      // message and title.
      if (statusCode == 0)
      {
         if (callback != null)
            callback.onResetPasswordSuccess();
      }
      else
      {
         if (callback != null)
            callback.onResetPasswordFail(new HTServerException(statusCode, errorMessage, errorTitle));
      }
   }

   public void cancel()
   {
      callback = null;
   }
}
