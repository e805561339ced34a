/*
 * Fetches the next page of SRT shares for one direction and merges them into the local database.
 * start maps the direction to a MobCom share type and asks MCSRTManager for the page with this
 * object as SharePageCB. onSharePageCB treats a null list as failure, using the server's code when
 * it is nonzero and a generic exception otherwise, and a non-null list as success.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.util.GenericHTServerException;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.List;

public class RefreshSRTSharePageOperation implements MCSRTManager.SharePageCB 
{

   private static final String TAG = RefreshSRTSharePageOperation.class.getSimpleName();

   private RefreshCB callback;
   /**
    * Fixed at construction; decides the share type of every request.
    */
   private TrackerEvent.Direction dxn;
   
   public RefreshSRTSharePageOperation(TrackerEvent.Direction dxn, RefreshCB cb)
   {
      this.dxn = dxn;
      this.callback = cb;
   }
   
   public void start() 
   {
      Log.i(TAG, "Starting RefreshSRTSharePageOperation..");
      MobCom mobCom = MobComHolder.getMobComInst();
      MCSRTManager manager = mobCom.getSRTManager();
      // The direction is mapped to MobCom's share type just before the request.
      manager.getNextSharePage(getMCShareType(dxn), this, true);
   }
   
   @Override
   public void onSharePageCB(List<MCSRTManager.Share> shares, int errCode, String errMsg, String errorTitle)
   {
      // A null list is a failure, with its error code (0: wrapped in GenericHTServerException).
      // With a list, the number is the total count of shares (MCSRTManager.SharePageCB).
      if (shares == null && errCode != 0)
      {
         // Only reached when the list is null, so the server's code, message and title are passed
         // on as is.
         HTServerException ex = new HTServerException(errCode, errMsg, errorTitle);
         if (callback != null)
         {
            callback.onFailure(ex);
         }
      }
      else if (shares == null)
      {
         // A null list with code 0 is still a failure, wrapped in GenericHTServerException so
         // callers get an exception.
         if (callback != null)
         {
            callback.onFailure(new GenericHTServerException(new IllegalArgumentException(
                  "MobCom.getNextSharePage() returned null for shares.")));
         }
      }
      else 
      {
         // A non-null list is success whatever errCode says; for example four shares with code 3
         // are merged and reported as success.
         onSharePageSuccess(shares);
      }
   }
   
   private void onSharePageSuccess(List<MCSRTManager.Share> shares)
   {
      Log.i(TAG, "Retrieved " + shares.size() + " batches from server.");
      // An empty list is still merged and still ends in onSuccess.
      SRTShare.mergeToDB(shares);
      if (callback != null)
      {
         callback.onSuccess();
      }
   }
   
   /**
    * Maps IN to IN and OUT to OUT; a null dxn throws NullPointerException at the switch.
    */
   private MCSRTManager.ShareType getMCShareType(TrackerEvent.Direction dxn)
   {
      MCSRTManager.ShareType type = null;
      switch(dxn)
      {
         case IN:
            type = MCSRTManager.ShareType.IN;
            break;
         case OUT:
            type = MCSRTManager.ShareType.OUT;
            break;
      }
      return type;
   }
   
   public interface RefreshCB
   {
      public void onSuccess();
      public void onFailure(HTServerException ex);
   }
}
