// Stands in for libMobCom's tracker calls (com.lantanix.android.mobcom.MCSRTManager's native
// methods): pages of the account's sent, received or all batches and of its incoming or outgoing
// folder shares, one batch (behind its password), and storing a received batch into a folder.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.mobcom.MobCom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_GET;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_POST;

@Implements(value = MCSRTManager.class, isInAndroidSdk = false)
public class ShadowMCSRTManager {
    private static final int PAGE_SIZE = 25;
    // By the ordinals of MCSRTManager.BatchType and ShareType
    private static final String[] BATCH_KINDS = {"sent", "received", "all"}, SHARE_KINDS = {"in", "out"};
    /** Where the next page of each list starts. */
    private final Map<String, Integer> next = new ConcurrentHashMap<>();

    interface PageCB<T> {
        void answer(List<T> list, int count, String message);
    }

    /** Answers the next page of a list (the first one on reset) with the list's total; on failure a null list and the error code. */
    private <T> void page(String list, String kind, boolean reset, Function<JSONObject, T> convert, PageCB<T> callback) {
        ShadowMobCom lib = ShadowMobCom.current;
        lib.run(() -> {
            int from = reset ? 0 : next.getOrDefault(list + kind, 0);
            ShadowMobCom.Reply r = lib.call(HTTP_GET, "/" + list + "?kind=" + kind + "&offset=" + from + "&limit=" + PAGE_SIZE, null);
            if (!r.ok()) {
                callback.answer(null, r.code, r.message);
                return;
            }
            List<T> items = new ArrayList<>();
            JSONArray page = r.json.optJSONArray(list);
            for (int i = 0; i < page.length(); i++) items.add(convert.apply(page.optJSONObject(i)));
            next.put(list + kind, from + items.size());
            callback.answer(items, r.json.optInt("total"), "");
        });
    }

    @Implementation
    protected void getNextBatchPageInternal(int type, MCSRTManager.BatchPageCB cb, boolean reset) {
        page("batches", BATCH_KINDS[type], reset, j -> batch(j, type < 2 ? MCSRTManager.BatchType.values()[type]
                : j.optString("kind").equals("sent") ? MCSRTManager.BatchType.SENT : MCSRTManager.BatchType.RECEIVED),
                (list, count, message) -> cb.onBatchPageCB(list, count, message, ""));
    }

    @Implementation
    protected void getNextSharePageInternal(int type, MCSRTManager.SharePageCB cb, boolean reset) {
        page("shares", SHARE_KINDS[type], reset, ShadowMCSRTManager::share, (list, count, message) -> cb.onSharePageCB(list, count, message, ""));
    }

    @Implementation
    protected void getBatchInternal(int type, String id, MCSRTManager.BatchCB cb) {
        getBatchInternal(type, id, "", cb);
    }

    @Implementation
    protected void getBatchInternal(int type, String id, String password, MCSRTManager.BatchCB cb) {
        ShadowMobCom lib = ShadowMobCom.current;
        lib.run(() -> {
            MobCom.NetworkRequest request = lib.request(HTTP_GET, "/batches/" + id, null);
            request.headers.put("X-Batch-Password", password == null ? "" : password);
            ShadowMobCom.Reply r = lib.call(request);
            cb.onBatchCB(r.ok() ? batch(r.json, MCSRTManager.BatchType.values()[type]) : null, r.code, r.message, "");
        });
    }

    /** The app's only caller (SaveToFolderOperation) passes the batch id, the folder id and the password, whatever MCSRTManager.java names them. */
    @Implementation
    protected void storeBatch(String batchId, long folderId, MobCom.MCSimpleCompleteCB cb, String password) {
        store(batchId, null, folderId, cb, password);
    }

    /** As storeBatch, with the ids of the files to store. */
    @Implementation
    protected void storeBatchFiles(String batchId, List<String> fileIds, long folderId, MobCom.MCSimpleCompleteCB cb, String password) {
        store(batchId, String.join(",", fileIds), folderId, cb, password);
    }

    private void store(String batchId, String fileIds, long folderId, MobCom.MCSimpleCompleteCB cb, String password) {
        ShadowMobCom lib = ShadowMobCom.current;
        lib.run(() -> {
            ShadowMobCom.Reply r = lib.call(HTTP_POST, "/batches/" + batchId + "/store", ShadowMobCom.json("folder", folderId, "files", fileIds, "password", password));
            cb.onCompleteCB(r.code, r.message, "");
        });
    }

    // ---- answers to MCSRTManager objects ----

    private static long time(String timestamp) {
        return timestamp.isEmpty() ? 0 : ShadowMobCom.current.client.getTimestampFromString(timestamp);
    }

    private static String sizeString(long bytes) {
        return bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    static MCSRTManager.Batch batch(JSONObject j, MCSRTManager.BatchType type) {
        MCSRTManager.Batch batch;
        List<MCSRTManager.Recipient> recipients = recipients(j.optJSONArray("recipients"));
        if (type == MCSRTManager.BatchType.SENT) {
            MCSRTManager.SentBatch sent = new MCSRTManager.SentBatch();
            sent.recipients = recipients;
            sent.totalRecipientCount = recipients.size();
            batch = sent;
        } else if (type == MCSRTManager.BatchType.RECEIVED) {
            MCSRTManager.ReceivedBatch received = new MCSRTManager.ReceivedBatch();
            received.senderEmail = j.optString("sender");
            received.senderName = j.optString("senderName");
            batch = received;
        } else {
            MCSRTManager.SentOrReceivedBatch either = new MCSRTManager.SentOrReceivedBatch();
            either.senderEmail = j.optString("sender");
            either.senderName = j.optString("senderName");
            either.recipients = recipients;
            either.totalRecipientCount = recipients.size();
            batch = either;
        }
        batch.type = type;
        batch.id = j.optString("id");
        batch.subject = j.optString("subject");
        batch.message = j.optString("message");
        batch.creationTS = time(j.optString("created"));
        batch.expirationTS = time(j.optString("expires"));
        batch.hasExpired = j.optBoolean("expired");
        batch.showExpirationInFeed = batch.expirationTS > 0;
        batch.requiresPassword = j.optBoolean("requiresPassword");
        batch.downloadCount = j.optInt("downloadCount");
        batch.downloaded = j.optBoolean("downloaded");
        batch.downloadStringStyle = batch.downloaded ? MCSRTManager.StringStyle.OK : MCSRTManager.StringStyle.WARNING;
        batch.canStore = type != MCSRTManager.BatchType.SENT && !batch.hasExpired && !j.optBoolean("locked");
        batch.status = MCSRTManager.BatchStatus.OK;
        batch.downloadLink = "";
        batch.cannotForwardReason = "";
        batch.files = new ArrayList<>();
        JSONArray files = j.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            MCSRTManager.File file = new MCSRTManager.File();
            file.id = f.optString("id");
            file.name = f.optString("name");
            file.sizeString = sizeString(f.optLong("size"));
            file.downloadCount = f.optInt("downloads");
            // The server's 0 is no limit, which the app reads as -1
            file.downloadsAllowed = f.optInt("downloadsAllowed") > 0 ? f.optInt("downloadsAllowed") : -1;
            file.downloaded = file.downloadCount > 0;
            file.canView = f.optBoolean("canView");
            batch.files.add(file);
        }
        batch.totalFileCount = j.optInt("totalFileCount");
        batch.name = batch.subject.isEmpty() && !batch.files.isEmpty() ? batch.files.get(0).name : batch.subject;
        return batch;
    }

    private static List<MCSRTManager.Recipient> recipients(JSONArray list) {
        List<MCSRTManager.Recipient> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.optJSONObject(i);
            MCSRTManager.Recipient r = new MCSRTManager.Recipient();
            r.email = j.optString("email");
            r.name = j.optString("name");
            r.downloadCount = j.optInt("downloads");
            r.downloaded = r.downloadCount > 0;
            r.downloadStringStyle = r.downloaded ? MCSRTManager.StringStyle.OK : MCSRTManager.StringStyle.WARNING;
            r.lastDownloadTS = time(j.optString("last"));
            r.cannotResendReason = "";
            out.add(r);
        }
        return out;
    }

    static List<MCSRTManager.Participant> participants(JSONArray list) {
        List<MCSRTManager.Participant> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.optJSONObject(i);
            MCSRTManager.Participant p = new MCSRTManager.Participant();
            p.id = j.optString("id");
            p.name = j.optString("name");
            p.email = j.optString("email");
            p.readOnly = j.optBoolean("readOnly");
            p.message = j.optString("message");
            p.shareTS = time(j.optString("shared"));
            p.accepted = j.optBoolean("accepted");
            p.acceptTS = time(j.optString("acceptedAt"));
            out.add(p);
        }
        return out;
    }

    static MCSRTManager.Share share(JSONObject j) {
        MCSRTManager.Share share = new MCSRTManager.Share();
        share.type = MCSRTManager.ShareType.valueOf(j.optString("type"));
        share.sharerName = j.optString("sharerName");
        share.sharerEmail = j.optString("sharerEmail");
        share.sharerUserID = j.optString("sharerUserID");
        share.folderID = j.optString("folderID");
        share.folderName = j.optString("folderName");
        share.workspaceID = j.optString("workspaceID");
        share.participants = participants(j.optJSONArray("participants"));
        share.totalParticipantCount = share.participants.size();
        share.timestamp = time(j.optString("timestamp"));
        return share;
    }
}
