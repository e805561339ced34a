// Stands in for libMobCom's send queue (com.lantanix.android.mobcom.MCSendManager's native methods;
// MobCom.sendFile adds to it too): a send uploads each of its device files as an upload does, then
// finalises the batch on the server with its recipients, texts and send controls.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MCSendManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_POST;

@Implements(value = MCSendManager.class, isInAndroidSdk = false)
public class ShadowMCSendManager {
    private volatile MobCom.MCSendProgressCB progressCB;
    private volatile MobCom.MCSendStateCB stateCB;

    final TransferQueue<MobCom.SendingBatch> queue = new TransferQueue<MobCom.SendingBatch>() {
        @Override
        String id(MobCom.SendingBatch item) {
            return item.uniqueId;
        }

        @Override
        String state(MobCom.SendingBatch item) {
            return item.state.name();
        }

        @Override
        void setState(MobCom.SendingBatch item, String state) {
            item.state = MobCom.SendState.valueOf(state);
        }

        @Override
        String runningState() {
            return "Sending";
        }

        @Override
        boolean report(MobCom.SendingBatch item, int code, String details) {
            MobCom.MCSendStateCB cb = stateCB;
            return cb == null || cb.onMCSendState(item, code, details);
        }

        @Override
        ShadowMobCom.Reply transfer(ShadowMobCom lib, MobCom.SendingBatch batch) {
            long total = 0, done = 0;
            for (MobCom.SendingFile file : batch.files) total += file.size;
            batch.targetSendingFileLen = total;
            JSONArray uploads = new JSONArray();
            for (MobCom.SendingFile file : batch.files) {
                if (file.uploadUrl == null || file.uploadUrl.isEmpty()) {
                    ShadowMobCom.Reply r = lib.call(HTTP_POST, "/uploads", ShadowMobCom.json("name", file.name, "size", file.size));
                    if (!r.ok()) return r;
                    file.uploadUrl = "/uploads/" + r.json.optLong("id");
                }
                if (file.state != MobCom.SendFileState.Complete) {
                    long before = done, all = total;
                    file.state = MobCom.SendFileState.Sending;
                    ShadowMobCom.Reply r = ShadowMCUploadManager.sendBytes(lib, file.uploadUrl, file.fullPath, file.name, batch.batchId, file.size, now -> {
                        file.offset = now;
                        batch.completedSendingFileLen = before + now;
                        MobCom.MCSendProgressCB cb = progressCB;
                        return goOn(cb == null ? null : cb.onMCSendProgress(batch, file, now, file.size, before + now, all));
                    });
                    if (!r.ok()) {
                        file.state = MobCom.SendFileState.Queued;
                        return r;
                    }
                    file.state = MobCom.SendFileState.Complete;
                }
                done += file.size;
                uploads.put(Long.parseLong(file.uploadUrl.substring("/uploads/".length())));
            }
            setState(batch, "Finalizing");
            report(batch, MobCom.SUCCESS, "");
            ShadowMobCom.Reply r = lib.call(HTTP_POST, "/batches", batchBody(batch, "uploads", uploads));
            if (r.ok()) batch.batchId = r.json.optString("id");
            return r;
        }
    };

    /** The body of POST /batches: the batch's recipients, subject, message, allowed downloads and send controls, and what it sends. */
    static JSONObject batchBody(MobCom.SendingBatch batch, String filesKey, JSONArray files) {
        List<Object> body = new ArrayList<>(Arrays.asList("recipients", new JSONArray(batch.recipients), "subject", batch.emailSubject,
                "message", batch.emailMessage, "allowedDownloads", batch.allowedDownloads, filesKey, files));
        for (MobCom.SendControl control : batch.sendControls == null ? Collections.<MobCom.SendControl>emptyList() : batch.sendControls) {
            if (control instanceof MobCom.FileExpirationSendControl) {
                body.addAll(Arrays.asList("expiration", ((MobCom.FileExpirationSendControl) control).expirationInMinutes));
            } else if (control instanceof MobCom.PasswordProtectSendControl) {
                body.addAll(Arrays.asList("password", ((MobCom.PasswordProtectSendControl) control).password));
            } else {
                body.addAll(Arrays.asList(control instanceof MobCom.VRISendControl ? "vri" : "returnReceipt", true));
            }
        }
        return ShadowMobCom.json(body.toArray());
    }

    @Implementation
    protected void addSend(MobCom.SendingBatch send) {
        queue.add(send);
    }

    @Implementation
    protected void cancelSend(String uniqueID) {
        queue.cancel(uniqueID);
    }

    @Implementation
    protected void pauseSend(String uniqueID) {
        queue.pause(uniqueID);
    }

    @Implementation
    protected void resumeSend(String uniqueID) {
        queue.resume(uniqueID);
    }

    @Implementation
    protected void pause() {
        queue.pauseAll();
    }

    @Implementation
    protected void resume() {
        queue.resumeAll();
    }

    @Implementation
    protected void addObserver(MobCom.MCSendProgressCB progressCB, MobCom.MCSendStateCB stateCB) {
        this.progressCB = progressCB;
        this.stateCB = stateCB;
    }

    @Implementation
    protected void removeObserver() {
        progressCB = null;
        stateCB = null;
    }

    @Implementation
    protected int numOfItems(MobCom.QueueType queueType) {
        return queue.count(queueType);
    }

    @Implementation
    protected void removeItemFromCompletedQueue(String uniqueID) {
        queue.removeCompleted(uniqueID);
    }

    @Implementation
    protected void clearCompletedQueue() {
        queue.clearCompleted();
    }

    @Implementation
    protected SharedLock getQueueLock(MobCom.QueueType queueType) {
        return queue.queueLock();
    }

    @Implementation
    protected MobCom.SendingBatch getItemAt(int i, MobCom.QueueType queueType) {
        return queue.get(i, queueType);
    }
}
