// Stands in for libMobCom's upload queue (com.lantanix.android.mobcom.MCUploadManager's native
// methods; MobCom.uploadFile adds to it too): an upload opens on the server, then sends the device
// file as MobComHolder's multipart POST from the offset that the server has, so a paused upload
// resumes there; the finished one is the workspace file that it made.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MCUploadManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.LongPredicate;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_GET;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_POST;

@Implements(value = MCUploadManager.class, isInAndroidSdk = false)
public class ShadowMCUploadManager {
    private volatile MobCom.MCUploadProgressCB progressCB;
    private volatile MobCom.MCUploadStateCB stateCB;

    final TransferQueue<MobCom.UploadingFile> queue = new TransferQueue<MobCom.UploadingFile>() {
        @Override
        String id(MobCom.UploadingFile item) {
            return item.uniqueId;
        }

        @Override
        String state(MobCom.UploadingFile item) {
            return item.state.name();
        }

        @Override
        void setState(MobCom.UploadingFile item, String state) {
            item.state = MobCom.UploadState.valueOf(state);
        }

        @Override
        String runningState() {
            return "Sending";
        }

        @Override
        boolean report(MobCom.UploadingFile item, int code, String details) {
            MobCom.MCUploadStateCB cb = stateCB;
            return cb == null || cb.onMCUploadState(item, code, details);
        }

        @Override
        ShadowMobCom.Reply transfer(ShadowMobCom lib, MobCom.UploadingFile file) {
            if (file.uploadUrl == null || file.uploadUrl.isEmpty()) {
                ShadowMobCom.Reply r = lib.call(HTTP_POST, "/uploads", ShadowMobCom.json("name", file.name, "size", file.size, "parent", file.parentId));
                if (!r.ok()) return r;
                file.uploadUrl = "/uploads/" + r.json.optLong("id");
            }
            ShadowMobCom.Reply r = sendBytes(lib, file.uploadUrl, file.fullPath, file.name, file.batchId, file.size, now -> {
                file.offset = now;
                MobCom.MCUploadProgressCB cb = progressCB;
                return goOn(cb == null ? null : cb.onMCUploadProgress(file, now, file.size));
            });
            if (r.ok()) file.repoFile = (MobCom.File) lib.item(r.json.optJSONObject("file"));
            return r;
        }
    };

    /**
     * Sends a device file's bytes to its upload (url) as MobComHolder's multipart POST, from the
     * offset that the server has; progress gets the file's bytes so far and answers whether to go on.
     */
    static ShadowMobCom.Reply sendBytes(ShadowMobCom lib, String url, String path, String name, String batchId, long size, LongPredicate progress) {
        ShadowMobCom.Reply r = lib.call(HTTP_GET, url, null);
        if (!r.ok()) return r;
        long offset = r.json.optLong("offset");
        MobCom.NetworkRequest request = lib.request(HTTP_POST, url + "?offset=" + offset, null);
        request.uploadFilePath = path;
        request.uploadFileName = name;
        request.uploadBatchID = batchId == null ? "" : batchId;
        request.fileOffset = offset;
        return lib.call(request, (now, total) -> progress.test(Math.min(offset + now, size)));
    }

    @Implementation
    protected void addUpload(MobCom.UploadingFile upload) {
        queue.add(upload);
    }

    @Implementation
    protected void cancelUpload(String uniqueID) {
        queue.cancel(uniqueID);
    }

    @Implementation
    protected void pauseUpload(String uniqueID) {
        queue.pause(uniqueID);
    }

    @Implementation
    protected void resumeUpload(String uniqueID) {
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
    protected void addObserver(MobCom.MCUploadProgressCB progressCB, MobCom.MCUploadStateCB stateCB) {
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
    protected MobCom.UploadingFile getItemAt(int i, MobCom.QueueType queueType) {
        return queue.get(i, queueType);
    }
}
