/*
 * Re-fetches one SRTBatch from the server through MCSRTManager and stores the fresh copy locally.
 * start asks for the batch by its type and id with this object as BatchCB. onBatchCB turns a
 * nonzero error code or a null batch into onFailure, and otherwise hands off to onBatchSuccess,
 * which writes the database before reporting onSuccess.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.util.GenericHTServerException;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class RefreshSRTBatchOperation implements MCSRTManager.BatchCB 
{

   private static final String TAG = RefreshSRTBatchOperation.class.getSimpleName();

   private SRTBatch batch;
   private RefreshCB callback;
   
   public interface RefreshCB
   {
      public void onSuccess();
      public void onFailure(HTServerException ex);
   }
   
   public RefreshSRTBatchOperation(SRTBatch batch, RefreshCB cb) 
   {
      this.batch = batch;
      this.callback = cb;
   }
   
   public void start() 
   {
      Log.i(TAG, "Starting RefreshSRTBatchOperation..");
      MobCom mobCom = MobComHolder.getMobComInst();
      MCSRTManager manager = mobCom.getSRTManager();
      // The local batch type is converted to its MobCom form for the request.
      manager.getBatch(this.batch.getType().toMobCom(), this.batch.getId(), this);
   }
   

   @Override
   public void onBatchCB(MCSRTManager.Batch batch, int errCode, String errMsg, String errorTitle)
   {
      // The error code is checked first, so a failure that also has no batch reports the server
      // error rather than the generic one.
      if (errCode != 0)
      {
         HTServerException ex = new HTServerException(errCode, errMsg, errorTitle);
         if (callback != null)
            callback.onFailure(ex);
      }
      else if (batch == null)
      {
         // Code 0 with no batch is still reported as a failure, wrapped in
         // GenericHTServerException.
         if (callback != null)
         {
            callback.onFailure(new GenericHTServerException(new IllegalArgumentException(
                  "MobCom.getBatch() returned null for batch result.")));
         }
      }
      else 
      {
         onBatchSuccess(batch);
      }
   }
   
   private void onBatchSuccess(MCSRTManager.Batch batch) 
   {
      // creationTS on the received object is overwritten with -1L before conversion, so the
      // server's creation time is not what gets stored.
      batch.creationTS = -1L;
      int updated = SRTBatchDBHelper.updateSRTBatch(SRTBatch.fromMobCom(batch));
      // Tracker-event observers are notified only when at least one row changed; onSuccess is
      // called either way.
      if(updated > 0) 
      {
         TrackerEventDBHelper.notifyUpdates();
      }
      if (callback != null)
         callback.onSuccess();
   }
}
