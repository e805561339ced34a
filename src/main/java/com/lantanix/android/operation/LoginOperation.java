/*
 * Drives sign-in through the MobCom library and fans its asynchronous answers out to every waiting
 * LoginCB. Each login, linkAccount or doAuthServerLogin call queues its callback in a shared list,
 * then hands this object to MobCom as the handler. A successful login result wipes the local
 * database and refreshes all policies, and only the policy refresh callback then tells the
 * listeners; an error result tells them at once. Every notification copies and clears the list
 * under its lock, so a queued callback hears at most one outcome. cancel empties the list and
 * makes the next login result log out instead of reporting.
 */
package com.lantanix.android.operation;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.db.DBManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.policies.IPolicyRefreshCallback;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.Policy;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LoginOperation implements MobCom.MCCredentialsCB, MobCom.MCAuthServerCB, MobCom.MCLoginResultCB, MobCom.MCLogoutCB, IPolicyRefreshCallback 
{
   /**
    * Info string from the latest login result, handed out by getReturnedInfo.
    */
   private String returnedInfo;
   /**
    * Set by cancel and consumed by the next onMCLoginCB, which then logs out and resets it instead
    * of reporting.
    */
   private boolean isCancelled = false;
   /**
    * Listeners waiting on the current attempt; every access locks on the list itself, and each
    * notification drains it.
    */
   private List<LoginCB> callbacks = new ArrayList<LoginCB>();
   /**
    * Outcome of the last login result, kept so onPolicyRefreshSuccess can report it after the
    * policy round trip; on success it is still a non-null exception object carrying code 0.
    */
   private HTServerException resultException;
   
   public void login(String username, String password, MobCom.AuthMode mode, LoginCB cb) 
   {
      // Only this overload records the "login" analytics event; callers of the sign-up overload
      // skip it.
      AnalyticsManager.getInstance().trackEvent("login");
      login(username, password, false, mode, cb);
   }

   public void login(String username, String password, boolean isSignUp, MobCom.AuthMode mode, LoginCB cb) 
   {
      // The callback is queued before the request goes out, so a result that comes back during the
      // MobCom call still finds it.
      synchronized (callbacks) 
      {
         callbacks.add(cb);
      }
      MobCom comLib = MobComHolder.getMobComInst();
      comLib.login(username, password, mode, this, this, this, isSignUp);
   }

   public void linkAccount(String username, String password, LoginCB cb) {
      synchronized (callbacks) 
      {
         callbacks.add(cb);
      }
      MobCom comLib = MobComHolder.getMobComInst();
      comLib.linkAccounts(username, password, this);
   }

   public void doAuthServerLogin(String emailOfAuthenticatedUser, MobCom.AuthMode mode, String pageSource, LoginCB cb) 
   {
      synchronized (callbacks) {
         callbacks.add(cb);
      }
      MobCom comLib = MobComHolder.getMobComInst();
      comLib.doAuthServerLogin(emailOfAuthenticatedUser, mode, pageSource, this, this, this);
   }

   public void logout() 
   {
      MobCom comLib = MobComHolder.getMobComInst();
      comLib.logout(null);
      Common.reset(HTApplication.getAppContext());
      DBManager.getDBManager().clearAll();
      PolicyManager.getInstance().restoreDefaultPolicies();
   }
   
   /**
    * Waiting callbacks are dropped without being told anything; the attempt itself still finishes
    * on the MobCom side, and its result triggers logout.
    */
   public void cancel()
   {
      synchronized (callbacks) 
      {
         callbacks.clear();
      }
      isCancelled = true;
   }

   public String getReturnedInfo()
   {
      return returnedInfo;
   }
   
   @Override
   public void onMCLoginCB(String returnedInfo, int errCode, String errMsg) 
   {
      // Built for every result, success included, because the policy success path reports this
      // stored value later.
      resultException = new HTServerException(errCode, errMsg);
      
      this.returnedInfo = returnedInfo;
      // A cancelled attempt is undone by logging out; no listener is told, since cancel already
      // cleared the list, and the flag is reset so the next attempt reports normally.
      if(isCancelled) 
      {
         logout();
         isCancelled = false;
      }
      else if(errCode == 0) 
      {
         // The database is cleared before policies are fetched; listeners hear nothing until
         // onPolicyRefreshSuccess or onPolicyRefreshError fires.
         clearExistingData();
         checkPoliciesOnLogin();
      } 
      else 
      {
         notifyLoginCompleteListeners(resultException);
      }
   }

   private void clearExistingData() 
   {
      Log.d(LoginOperation.class.getSimpleName(), "Clearing all data in db upon login");
      DBManager.getDBManager().clearAll();
   }

   private void notifyLoginCompleteListeners(HTServerException resultException) 
   {
      // Copying and clearing under the lock, then calling outside it, means a callback that starts
      // a new attempt from inside onLoginComplete is kept for that attempt rather than told twice.
      LoginCB[] callBackCopy = null;
      synchronized (callbacks) 
      {
         callBackCopy = callbacks.toArray(new LoginCB[callbacks.size()]);
         callbacks.clear();
      }

      for (LoginCB cb : callBackCopy) 
      {
         cb.onLoginComplete(resultException);
      }
   }

   @Override
   public void onMCAuthServerUrlCB(MobCom.AuthMode serverType, String starterSigOnUrl, String completionUrl) 
   {
      // Listeners are told to continue at the given URLs and are removed, so the later
      // doAuthServerLogin call must register a callback again.
      LoginCB[] callBackCopy = null;
      synchronized (callbacks) 
      {
         callBackCopy = callbacks.toArray(new LoginCB[callbacks.size()]);
         callbacks.clear();
      }
      for (LoginCB cb : callBackCopy) 
      {
         cb.onLoginUseAuthServer(serverType, starterSigOnUrl, completionUrl);
      }
   }

   @Override
   public void onMCCredentialCB(boolean needUsername, boolean needPassword, int errCode,String errMsg) 
   {
      LoginCB[] callBackCopy = null;
      synchronized (callbacks) 
      {
         callBackCopy = callbacks.toArray(new LoginCB[callbacks.size()]);
         callbacks.clear();
      }
      // needUsername and needPassword are not passed on; the request becomes a plain
      // onLoginComplete carrying the error code and message.
      HTServerException exception = new HTServerException(errCode, errMsg);
      for (LoginCB cb : callBackCopy)
      {
         cb.onLoginComplete(exception);
      }
   }

   @Override
   public void onMCLogoutCB(int errCode, String errMsg) 
   {
   }
   
   private void checkPoliciesOnLogin() 
   {
      PolicyManager.getInstance().refreshAllPolicies(this);
   }
  
   public interface LoginCB 
   {
      /**
       * Codes listeners can compare with the exception's code; 0 matches the errCode == 0 success
       * test in onMCLoginCB.
       */
      public static final int ERROR_CODE_NO_ERROR = 0;
      public static final int ERROR_CODE_MISSING_PASSWORD = 7;
      
      public void onLoginUseAuthServer(MobCom.AuthMode mode, String starterSignOnUrl, String completionUrl);
      
      public void onLoginComplete(HTServerException exception);
   }

   @Override
   public void onPolicyRefreshSuccess(List<Policy> policiesRetreived) 
   {
      // Reports the stored login result (code 0), not anything about the fetched policies.
      notifyLoginCompleteListeners(resultException);
   }

   @Override
   public void onPolicyRefreshError(HTServerException exception)
   {
      // A policy error replaces the login result, so listeners see a failure even though sign-in
      // succeeded and the database was already cleared.
      notifyLoginCompleteListeners(exception);
   }
}
