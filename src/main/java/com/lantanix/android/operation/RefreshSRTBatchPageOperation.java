/*
 * Fetches the next page of SRT batches of one type and merges them into the local database. start
 * asks MCSRTManager for the page with this object as BatchPageCB. onBatchPageCB decides success or
 * failure from whether a list came back, and the success path merges the list before calling
 * onSuccess.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.util.GenericHTServerException;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.List;

public class RefreshSRTBatchPageOperation implements MCSRTManager.BatchPageCB 
{

   private static final String TAG = RefreshSRTBatchPageOperation.class.getSimpleName();

   /**
    * Fixed at construction; converted to its MobCom form for each request.
    */
   private SRTBatch.BatchType type;
   private RefreshCB callback;
   
   public interface RefreshCB
   {
      public void onSuccess();
      public void onFailure(HTServerException ex);
   }
   
   public RefreshSRTBatchPageOperation(SRTBatch.BatchType type, RefreshCB cb) 
   {
      this.type = type;
      this.callback = cb;
   }
   
   public void start() 
   {
      Log.i(TAG, "Starting RefreshSRTBatchPageOperation..");
      MobCom mobCom = MobComHolder.getMobComInst();
      MCSRTManager manager = mobCom.getSRTManager();
      manager.getNextBatchPage(this.type.toMobCom(), this, true);
      
   }
   

   @Override
   public void onBatchPageCB(List<MCSRTManager.Batch> batches, int errCode, String errMsg, String errorTitle) 
   {
      // A null list is a failure, with its error code (0: wrapped in GenericHTServerException).
      // With a list, the number is the total count of batches (MCSRTManager.BatchPageCB).
      if (batches == null && errCode != 0)
      {
         // Only reached when the list is null, so the server's code, message and title are passed
         // on as is.
         HTServerException ex = new HTServerException(errCode, errMsg, errorTitle);
         if (callback != null)
         {
            callback.onFailure(ex);
         }
      }
      else if (batches == null)
      {
         // A null list with code 0 still counts as a failure, wrapped in GenericHTServerException
         // so callers get an exception.
         if (callback != null)
         {
            callback.onFailure(new GenericHTServerException(new IllegalArgumentException(
                  "MobCom.getNextBatchPage() returned null for batches.")));
         }
      }
      else 
      {
         // A non-null list is success whatever errCode says; for example three batches with code 5
         // are merged and reported as success.
         onBatchPageSuccess(batches);
      }
   }
   
   private void onBatchPageSuccess(List<MCSRTManager.Batch> batches) 
   {
      Log.i(TAG, "Retrieved " + batches.size() + " batches from server.");
      // An empty list still goes through the merge and still ends in onSuccess.
      SRTBatch.mergeToDB(batches);
      if (callback != null)
      {
         callback.onSuccess();
      }
   }
}
