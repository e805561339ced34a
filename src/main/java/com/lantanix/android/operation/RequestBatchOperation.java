/*
 * Looks up one SRT batch by id and type through MCSRTManager and hands the raw MCSRTManager.Batch
 * to RequestBatchCB, writing nothing to the database. The two start overloads differ only in
 * whether a password goes with the request. onBatchCB turns a nonzero error code or a null batch
 * into onFailure and passes a real batch to onSuccess.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.GenericHTServerException;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class RequestBatchOperation implements MCSRTManager.BatchCB {

   private static final String TAG = RequestBatchOperation.class.getSimpleName();

   private String batchId;
   private MCSRTManager.BatchType batchType;
   private RequestBatchCB callback;

   public interface RequestBatchCB {
      public void onSuccess(MCSRTManager.Batch batch);

      public void onFailure(HTServerException ex);
   }

   public RequestBatchOperation(String batchId, MCSRTManager.BatchType type, RequestBatchCB callback) {
      this.batchId = batchId;
      this.batchType = type;
      this.callback = callback;
   }

   public void start() {
      Log.d(TAG, String.format("Starting RequestBatchOperation for id:%s type:%s", batchId, batchType));
      MobCom mobCom = MobComHolder.getMobComInst();
      MCSRTManager manager = mobCom.getSRTManager();
      manager.getBatch(this.batchType, this.batchId, this);
   }

   /**
    * Same request as start(), with the password sent along to getBatch.
    */
   public void start(String password) {
      Log.d(TAG, String.format("Starting RequestBatchOperation for id:%s type:%s with password", batchId, batchType));
      MobCom mobCom = MobComHolder.getMobComInst();
      MCSRTManager manager = mobCom.getSRTManager();
      manager.getBatch(this.batchType, this.batchId, password, this);
   }

   @Override
   public void onBatchCB(MCSRTManager.Batch batch, int errCode, String errMsg, String errorTitle) {
      Log.d(TAG, "got batch " + batch + " for id " + this.batchId + " with errCode: " + errCode + " ersMsg: " + errMsg);

      // With no callback the result is only logged.
      if (callback != null) {
         // The error code wins over the batch; a null batch with code 0 becomes a generic failure
         // that names the requested id.
         if (errCode != 0) {
            callback.onFailure(new HTServerException(errCode, errMsg, errorTitle));
         } else if (batch == null) {
            callback.onFailure(new GenericHTServerException(new IllegalArgumentException(
                  "MobCom.getBatch() returned null for id " + this.batchId)));
         } else {
            callback.onSuccess(batch);
         }
      }
   }

}
