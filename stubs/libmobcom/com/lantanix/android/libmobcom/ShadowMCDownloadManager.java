// Stands in for libMobCom's download queue (com.lantanix.android.mobcom.MCDownloadManager's native
// methods; MobCom.downloadFile adds to it too): a download fetches the file's bytes (with a Range from
// what an interrupted one kept) into a part file, then keeps them encrypted through
// MCClientCB.encryptFile in the docs dir under the physical file id; a kept current revision is
// not fetched again.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MCDownloadManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_GET;

@Implements(value = MCDownloadManager.class, isInAndroidSdk = false)
public class ShadowMCDownloadManager {
    private volatile MobCom.MCDownloadProgressCB progressCB;
    private volatile MobCom.MCDownloadStateCB stateCB;

    final TransferQueue<MobCom.DownloadFile> queue = new TransferQueue<MobCom.DownloadFile>() {
        @Override
        String id(MobCom.DownloadFile item) {
            return item.uniqueId;
        }

        @Override
        String state(MobCom.DownloadFile item) {
            return item.state.name();
        }

        @Override
        void setState(MobCom.DownloadFile item, String state) {
            item.state = MobCom.DownloadState.valueOf(state);
        }

        @Override
        String runningState() {
            return "Downloading";
        }

        @Override
        boolean report(MobCom.DownloadFile item, int code, String details) {
            MobCom.MCDownloadStateCB cb = stateCB;
            return cb == null || cb.onMCDownloadState(item, code, details);
        }

        @Override
        ShadowMobCom.Reply transfer(ShadowMobCom lib, MobCom.DownloadFile file) {
            String physicalId;
            if (file instanceof MobCom.HightailDownloadPhysicalFile) {
                physicalId = ((MobCom.HightailDownloadPhysicalFile) file).physicalFileId;
            } else {
                ShadowMobCom.Reply info = lib.call(HTTP_GET, "/files/" + file.uniqueId, null);
                if (!info.ok()) return info;
                file.name = info.json.optString("name");
                file.revision = info.json.optLong("revision");
                file.fileSize = info.json.optLong("size");
                String known = lib.client.getPhysicalFileID(file.uniqueId);
                physicalId = known != null ? known : info.json.optString("fileID");
                if (lib.kept(physicalId).exists() && lib.client.getFileLocalVersion(file.uniqueId) == file.revision) return info;
            }
            File kept = lib.kept(physicalId), part = new File(kept.getPath() + ".part");
            lib.client.createDirectoryForFile(kept.getParent());
            long from = part.length();
            MobCom.NetworkRequest request = lib.request(HTTP_GET, "/content/" + physicalId, null);
            if (from > 0) request.headers.put("Range", "bytes=" + from + "-");
            request.downloadFilePath = part.getPath();
            ShadowMobCom.Reply r = lib.call(request, (now, total) -> {
                file.offset = from + now;
                file.fileSize = from + total;
                MobCom.MCDownloadProgressCB cb = progressCB;
                return goOn(cb == null ? null : cb.onMCDownloadProgress(file, file.offset, file.fileSize));
            });
            if (!r.ok()) return r;
            setState(file, "Finalizing");
            report(file, MobCom.SUCCESS, "");
            if (lib.client.encryptFile(part, kept) != MobCom.MCCryptoError.CryptoErrorNone) {
                r.code = MobCom.ERROR_FILE;
                r.message = "The download could not be kept";
            }
            part.delete();
            return r;
        }
    };

    @Implementation
    protected void addDownload(MobCom.DownloadFile download) {
        queue.add(download);
    }

    @Implementation
    protected void cancelDownload(String uniqueID) {
        queue.cancel(uniqueID);
    }

    @Implementation
    protected void pauseDownload(String uniqueID) {
        queue.pause(uniqueID);
    }

    @Implementation
    protected void resumeDownload(String uniqueID) {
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
    protected void addObserver(MobCom.MCDownloadProgressCB progressCB, MobCom.MCDownloadStateCB stateCB) {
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
    protected MobCom.DownloadFile getItemAt(int i, MobCom.QueueType queueType) {
        return queue.get(i, queueType);
    }
}
