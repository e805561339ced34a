// Stands in for libMobCom, the native library behind com.lantanix.android.mobcom.MobCom: a
// Robolectric shadow serving MobCom's native methods (accounts, workspace, policies, update info,
// transfers through the managers' queues, kept downloads, sends of workspace files, folder shares).
// It reaches the server (StandInServer's API) only through MCClientCB.makeRequest, keeps the login
// through MCClientCB.setSecureObject/getSecureObject, and answers each call on its own thread
// through the callback it was given, with MobCom's error codes or the server's.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.MobCom.AuthMode;
import com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType;
import com.lantanix.android.mobcom.MobCom.MCClientCB;
import com.lantanix.android.mobcom.MobCom.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_DELETE;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_GET;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_POST;
import static com.lantanix.android.mobcom.MobCom.HTTPRequestMethodType.HTTP_PUT;

@Implements(value = MobCom.class, isInAndroidSdk = false)
public class ShadowMobCom {
    // The keys of MCClientCB.setSecureObject/getSecureObject (MobComHolder.SECURE_KEY_VAL_*)
    static final int USER = 0, PASSWORD = 1, AUTH_TOKEN = 2, AUTH_MODE = 3;
    // The code that the app's LoginCB expects from the credentials callback when a password is needed
    static final int CREDENTIALS_NEED_PASSWORD = 7;
    private static final Pattern SAML_RESPONSE = Pattern.compile("name=\"SAMLResponse\"\\s+value=\"([^\"]*)\"");

    /** The library's client, for the managers that have no MobCom of their own (IAPManager). */
    static volatile ShadowMobCom current;

    @RealObject
    private MobCom real;
    MCClientCB client;
    private volatile String serverUrl;
    private ExecutorService pool;
    private final Object pauseLock = new Object();
    private boolean paused;
    // A company sign-in that waits for linkAccounts (answer ERROR_MERGE_PARTNER_ACCOUNT)
    private volatile String pendingToken;
    private volatile AuthMode pendingMode;
    // The transfers under way by request id (for updateRequestProgress), and the files being opened
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<Integer, BiPredicate<Long, Long>> transfers = new ConcurrentHashMap<>();
    private final Set<String> opening = ConcurrentHashMap.newKeySet();

    /** One server answer: json on success, otherwise code and message. */
    static class Reply {
        JSONObject json = new JSONObject();
        int code;
        String message = "";

        boolean ok() {
            return code == MobCom.SUCCESS;
        }
    }

    @Implementation
    protected void init() {
        client = real.getClientCB();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "libMobCom");
            t.setDaemon(true);
            return t;
        });
        current = this;
    }

    @Implementation
    protected void destroy() {
        pool.shutdown();
    }

    @Implementation
    protected void setServerURL(String url) {
        serverUrl = url;
    }

    @Implementation
    protected void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    @Implementation
    protected void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /** Runs a call off the caller's thread; while paused, calls wait for resume(). */
    void run(Runnable task) {
        pool.execute(() -> {
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            task.run();
        });
    }

    // ---- talking to the server ----

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    NetworkRequest request(HTTPRequestMethodType method, String path, JSONObject body) {
        NetworkRequest r = new NetworkRequest();
        r.url = (serverUrl != null ? serverUrl : client.getServerURL()) + path;
        r.httpMethod = method;
        r.body = body == null ? "" : body.toString();
        r.headers = new HashMap<>();
        r.headers.put("User-Agent", client.getUserAgent());
        r.headers.put("X-App-Version", client.getAppVersion());
        r.headers.put("X-OS-Version", client.getOSVersion());
        r.headers.put("X-App-Store", client.getAppStore());
        r.headers.put("X-License-Key", client.getLicenseKey());
        r.headers.put("X-Partner-Params", client.getPartnerParams());
        r.downloadFilePath = "";
        r.uploadFilePath = "";
        r.uploadFileName = "";
        r.uploadBatchID = "";
        r.connectionTimeout = 30;
        return r;
    }

    /** Puts the kept login on the request: the company sign-in token, or Basic user:password. False when nobody is logged in. */
    boolean withLogin(NetworkRequest r) {
        String user = client.getSecureObject(USER);
        if (user == null || user.isEmpty()) return false;
        String token = client.getSecureObject(AUTH_TOKEN);
        if (token != null && !token.isEmpty()) {
            r.headers.put("X-Auth-Token", token);
        } else {
            r.useBasicAuth = true;
            r.username = user;
            r.password = client.getSecureObject(PASSWORD);
        }
        return true;
    }

    Reply send(NetworkRequest r) {
        Reply reply = new Reply();
        String agent = client.getUserAgent();
        if (agent == null || agent.isEmpty()) {
            reply.code = MobCom.ERROR_NO_USERAGENT;
            return reply;
        }
        long status;
        try {
            status = client.makeRequest(r);
        } catch (RuntimeException e) {
            // An address the request cannot be made for: answered as a server that can't be reached
            status = -1;
        }
        if (status == MCClientCB.MAKE_REQUEST_RESPONSE_TIMEOUT_ERROR) {
            reply.code = MobCom.ERROR_TIMEOUT;
        } else if (status < 0) {
            reply.code = MobCom.ERROR_SERVER_UNREACHABLE;
        } else {
            boolean ok = status / 100 == 2;
            try {
                reply.json = new JSONObject(new String(r.response, StandardCharsets.UTF_8));
                reply.code = reply.json.optInt("code", ok ? MobCom.SUCCESS : MobCom.ERROR_BAD_STATUS_CODE);
                reply.message = reply.json.optString("message");
            } catch (JSONException e) {
                reply.code = ok ? MobCom.ERROR_PARSING_UNEXPECTED_RESPONSE : MobCom.ERROR_BAD_STATUS_CODE;
            }
        }
        if (reply.code == MobCom.ERROR_EXPIRED_SAML_DATA || reply.code == MobCom.ERROR_EXPIRED_PARTNER_TOKEN) {
            client.needAuthServerReauth(keptAuthMode());
        }
        return reply;
    }

    /** A call that needs the kept login: ERROR_NEED_TO_LOGIN without one. */
    Reply call(HTTPRequestMethodType method, String path, JSONObject body) {
        return call(request(method, path, body));
    }

    /** A request made with request() that needs the kept login: ERROR_NEED_TO_LOGIN without one. */
    Reply call(NetworkRequest r) {
        if (!withLogin(r)) {
            Reply reply = new Reply();
            reply.code = MobCom.ERROR_NEED_TO_LOGIN;
            return reply;
        }
        return send(r);
    }

    private void keepLogin(String user, String password, String token, AuthMode mode) {
        client.setSecureObject(USER, user);
        client.setSecureObject(PASSWORD, password);
        client.setSecureObject(AUTH_TOKEN, token);
        client.setSecureObject(AUTH_MODE, mode == null ? "" : mode.name());
    }

    private AuthMode keptAuthMode() {
        String mode = client.getSecureObject(AUTH_MODE);
        return mode == null || mode.isEmpty() ? AuthMode.AUTH_UNKNOWN : AuthMode.valueOf(mode);
    }

    // ---- answers to MobCom objects ----

    MobCom.Item item(JSONObject j) {
        MobCom.Item item;
        if ("folder".equals(j.optString("kind"))) {
            MobCom.Folder folder = new MobCom.Folder();
            folder.storageQuota = j.optLong("storageQuota");
            folder.ownedByUserID = j.optLong("ownedByUserID");
            folder.ownedByWorkspace = j.optLong("ownedByWorkspace");
            folder.type = j.optString("type");
            folder.deletable = j.optBoolean("deletable");
            folder.requiresLogin = j.optBoolean("requiresLogin");
            folder.writeable = j.optBoolean("writeable");
            folder.canBeShared = j.optBoolean("canBeShared");
            folder.cannotShareCode = j.optInt("cannotShareCode");
            JSONArray children = j.optJSONArray("children");
            if (children != null) {
                folder.children = new ArrayList<>();
                for (int i = 0; i < children.length(); i++) folder.children.add(item(children.optJSONObject(i)));
            }
            item = folder;
        } else {
            MobCom.File file = new MobCom.File();
            file.fileID = j.optString("fileID");
            item = file;
        }
        item.itemID = j.optLong("id");
        item.name = j.optString("name");
        item.parentID = j.optLong("parent");
        item.status = j.optString("status");
        item.createdOn = client.getTimestampFromString(j.optString("createdOn"));
        item.updatedOn = client.getTimestampFromString(j.optString("updatedOn"));
        item.revision = j.optLong("revision");
        item.size = j.optLong("size");
        return item;
    }

    private MobCom.Folder folder(Reply r) {
        return r.ok() ? (MobCom.Folder) item(r.json) : null;
    }

    private MobCom.File file(Reply r) {
        return r.ok() ? (MobCom.File) item(r.json) : null;
    }

    /** A policy as MobCom describes it, or null for one this client does not know. */
    static MobCom.Policy policy(JSONObject j) {
        MobCom.PolicyId id;
        try {
            id = MobCom.PolicyId.valueOf(j.optString("id"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        MobCom.Policy policy;
        switch (id) {
            case SendFileExpirationPolicy: {
                MobCom.FileExpirationSendControlPolicy p = new MobCom.FileExpirationSendControlPolicy();
                ((MobCom.SendControlPolicy) p).value = j.optBoolean("value");
                p.userOverride = j.optBoolean("userOverride");
                p.value = j.optLong("expiration", -1);
                policy = p;
                break;
            }
            case ShareVRIPolicy: {
                MobCom.ShareControlPolicy p = new MobCom.ShareControlPolicy();
                p.value = j.optBoolean("value");
                p.userOverride = j.optBoolean("userOverride");
                policy = p;
                break;
            }
            case PinMaxAttemptsPolicy: {
                MobCom.PinMaxAttemptsPolicy p = new MobCom.PinMaxAttemptsPolicy();
                p.value = j.optInt("value");
                policy = p;
                break;
            }
            case PinRequiredPolicy: {
                MobCom.PinRequiredPolicy p = new MobCom.PinRequiredPolicy();
                p.value = j.optBoolean("value");
                policy = p;
                break;
            }
            default: {
                MobCom.SendControlPolicy p = new MobCom.SendControlPolicy();
                p.value = j.optBoolean("value");
                p.userOverride = j.optBoolean("userOverride");
                policy = p;
            }
        }
        policy.pid = id;
        return policy;
    }

    // ---- accounts ----

    @Implementation
    protected void loginInternal(String username, String password, AuthMode authMode, MobCom.MCCredentialsCB credsCB,
                                 MobCom.MCAuthServerCB authServerUrlCB, MobCom.MCLoginResultCB loginCB, boolean forcedAuthUrlRequest) {
        run(() -> {
            Reply r = send(request(HTTP_POST, "/login", json("email", username, "password", password,
                    "authMode", authMode.name(), "signup", forcedAuthUrlRequest)));
            if (r.ok() && r.json.has("url")) {
                authServerUrlCB.onMCAuthServerUrlCB(AuthMode.valueOf(r.json.optString("authMode")), r.json.optString("url"), r.json.optString("complete"));
            } else if (r.code == MobCom.ERROR_MISSING_PASSWORD) {
                credsCB.onMCCredentialCB(true, false, CREDENTIALS_NEED_PASSWORD, r.message);
            } else if (r.ok()) {
                String email = r.json.optString("email");
                keepLogin(email, password, "", AuthMode.AUTH_MAN);
                loginCB.onMCLoginCB(email, MobCom.SUCCESS, "");
            } else {
                loginCB.onMCLoginCB(username, r.code, r.message);
            }
        });
    }

    /** Logs in with what the company sign-in page answered (its SAMLResponse). */
    @Implementation
    protected void doAuthServerLogin(String email, AuthMode authMode, String pageSource, MobCom.MCCredentialsCB credsCB,
                                     MobCom.MCAuthServerCB authServerUrlCB, MobCom.MCLoginResultCB loginCB) {
        run(() -> {
            Matcher m = SAML_RESPONSE.matcher(pageSource == null ? "" : pageSource);
            String token = m.find() ? m.group(1) : "";
            Reply r = send(request(HTTP_POST, "/login/token", json("email", email == null ? "" : email, "token", token)));
            if (r.ok()) {
                keepLogin(r.json.optString("email"), "", token, authMode);
                loginCB.onMCLoginCB(r.json.optString("email"), MobCom.SUCCESS, "");
            } else {
                if (r.code == MobCom.ERROR_MERGE_PARTNER_ACCOUNT) {
                    pendingToken = token;
                    pendingMode = authMode;
                }
                loginCB.onMCLoginCB(r.json.optString("email", email), r.code, r.message);
            }
        });
    }

    /** Links the personal account (username, password) to the company sign-in that answered ERROR_MERGE_PARTNER_ACCOUNT. */
    @Implementation
    protected void linkAccounts(String username, String password, MobCom.MCLoginResultCB callback) {
        run(() -> {
            NetworkRequest r = request(HTTP_POST, "/link", json("email", username, "password", password));
            String token = pendingToken;
            r.headers.put("X-Auth-Token", token == null ? "" : token);
            Reply reply = send(r);
            if (reply.ok()) {
                keepLogin(reply.json.optString("email"), "", token, pendingMode);
                pendingToken = null;
            }
            callback.onMCLoginCB(reply.ok() ? reply.json.optString("email") : username, reply.code, reply.message);
        });
    }

    @Implementation
    protected void logout(MobCom.MCLogoutCB logoutCB) {
        NetworkRequest r = request(HTTP_POST, "/logout", null);
        boolean loggedIn = withLogin(r);
        // The login is dropped at once; the server is told afterwards.
        keepLogin("", "", "", null);
        run(() -> {
            if (loggedIn) send(r);
            client.clearWebviewCacheCookies();
            if (logoutCB != null) logoutCB.onMCLogoutCB(MobCom.SUCCESS, "");
        });
    }

    /** The app's only caller (CreateUserOperation) passes email, password, first name, last name. */
    @Implementation
    protected void createUser(String email, String password, String firstName, String lastName, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = send(request(HTTP_POST, "/users", json("firstName", firstName, "lastName", lastName, "email", email, "password", password)));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    /** The server mails a new password to the account of this email. */
    @Implementation
    protected void resetUserPassword(String email, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = send(request(HTTP_POST, "/password/reset", json("email", email)));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    @Implementation
    protected void getUserInfo(MobCom.MCUserInfoCB callback) {
        run(() -> {
            Reply r = call(HTTP_GET, "/user", null);
            MobCom.UserInfo info = null;
            if (r.ok()) {
                info = new MobCom.UserInfo();
                info.userID = r.json.optString("userID");
                info.accountType = r.json.optString("accountType");
                info.accountTypeName = r.json.optString("accountTypeName");
                info.maxStorage = r.json.optLong("maxStorage");
                info.upgradable = r.json.optBoolean("upgradable");
            }
            callback.onMCUserInfoCB(info, r.code, r.message);
        });
    }

    // ---- workspace ----

    @Implementation
    protected void getFolderContents(long folderId, MobCom.MCFolderContentsCB callback) {
        run(() -> {
            Reply r = call(HTTP_GET, "/folders/" + folderId, null);
            callback.onMCFolderContentsCB(folder(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void createFolder(long parentFolderId, String folderName, MobCom.MCFolderContentsCB callback) {
        run(() -> {
            Reply r = call(HTTP_POST, "/folders", json("parent", parentFolderId, "name", folderName));
            callback.onMCFolderContentsCB(folder(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void renameFolder(long folderId, String newName, MobCom.MCFolderContentsCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/folders/" + folderId, json("name", newName));
            callback.onMCFolderContentsCB(folder(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void moveFolder(long folderId, long newParentFolderId, MobCom.MCFolderContentsCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/folders/" + folderId, json("parent", newParentFolderId));
            callback.onMCFolderContentsCB(folder(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void changeRequireLoginForFolder(long folderId, boolean requiresLogin, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/folders/" + folderId, json("requiresLogin", requiresLogin));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    @Implementation
    protected void deleteFolder(long folderId, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_DELETE, "/folders/" + folderId, null);
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    @Implementation
    protected void getFileInfo(long fileId, MobCom.MCFileInfoCB callback) {
        run(() -> {
            Reply r = call(HTTP_GET, "/files/" + fileId, null);
            callback.onMCFileInfoCB(file(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void renameFile(long fileId, String newName, MobCom.MCFileInfoCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/files/" + fileId, json("name", newName));
            callback.onMCFileInfoCB(file(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void moveFile(long fileId, long newFolderId, MobCom.MCFileInfoCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/files/" + fileId, json("parent", newFolderId));
            callback.onMCFileInfoCB(file(r), r.code, r.message, "");
        });
    }

    @Implementation
    protected void deleteFile(long fileId, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_DELETE, "/files/" + fileId, null);
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    @Implementation
    protected void getLinkForFile(long fileId, MobCom.MCFileLinkCB callback) {
        run(() -> {
            Reply r = call(HTTP_POST, "/files/" + fileId + "/link", null);
            callback.onMCFileLinkCB(r.ok() ? r.json.optString("link") : null, r.code, r.message, "");
        });
    }

    // ---- policies and updates ----

    @Implementation
    protected void getPolicies(MobCom.MCPolicyCB callback, EnumSet<MobCom.PolicyType> policyTypes) {
        run(() -> {
            StringBuilder types = new StringBuilder();
            for (MobCom.PolicyType type : policyTypes) types.append(types.length() == 0 ? "" : ",").append(type.name());
            Reply r = call(HTTP_GET, "/policies?types=" + URLEncoder.encode(types.toString(), StandardCharsets.UTF_8), null);
            List<MobCom.Policy> policies = null;
            if (r.ok()) {
                policies = new ArrayList<>();
                JSONArray list = r.json.optJSONArray("policies");
                for (int i = 0; list != null && i < list.length(); i++) {
                    MobCom.Policy policy = policy(list.optJSONObject(i));
                    if (policy != null) policies.add(policy);
                }
            }
            callback.onMCPolicyComplete(policies, r.code, r.message, "");
        });
    }

    @Implementation
    protected void getSystemUpdateInfo(MobCom.MCSystemUpdateInfoCB callback) {
        run(() -> {
            Reply r = send(request(HTTP_GET, "/update", null));
            MobCom.SystemUpdateInfo info = null;
            if (r.ok()) {
                info = new MobCom.SystemUpdateInfo();
                info.newestVersion = r.json.optString("newestVersion", null);
                info.lastForcedVersion = r.json.optString("lastForcedVersion", null);
                info.updateDescription = r.json.optString("updateDescription", null);
                info.downloadUrl = r.json.optString("downloadUrl", null);
                info.whatsNewUrl = r.json.optString("whatsNewUrl", null);
            }
            callback.onMCSystemUpdateInfoComplete(info, r.code, r.message, "");
        });
    }

    // ---- transfers ----

    /** A transfer: makeRequest's updateRequestProgress calls go to progress, whose false stops it. A download's empty answer is its success. */
    Reply call(NetworkRequest r, BiPredicate<Long, Long> progress) {
        r.uniqueID = requests.incrementAndGet();
        transfers.put(r.uniqueID, progress);
        try {
            Reply reply = call(r);
            if (!r.downloadFilePath.isEmpty() && reply.code == MobCom.ERROR_PARSING_UNEXPECTED_RESPONSE) reply.code = MobCom.SUCCESS;
            return reply;
        } finally {
            transfers.remove(r.uniqueID);
        }
    }

    @Implementation
    protected int updateRequestProgress(int requestId, long fileBytesTransferred, long fileBytesTotal) {
        BiPredicate<Long, Long> progress = transfers.get(requestId);
        return progress == null || progress.test(fileBytesTransferred, fileBytesTotal) ? 0 : 1;
    }

    @Implementation
    protected void uploadFile(MobCom.UploadingFile file) {
        ((ShadowMCUploadManager) Shadow.extract(real.getUploadManager())).queue.add(file);
    }

    @Implementation
    protected void downloadFile(MobCom.DownloadFile file) {
        ((ShadowMCDownloadManager) Shadow.extract(real.getDownloadManager())).queue.add(file);
    }

    @Implementation
    protected void sendFile(MobCom.SendingBatch batch) {
        ((ShadowMCSendManager) Shadow.extract(real.getSendManager())).queue.add(batch);
    }

    /** Sends workspace files (by item id) as a batch at once; the callback gets it Completed. */
    @Implementation
    protected void sendRemoteFile(MobCom.SendingBatch batch, List<Long> fileIDs, MobCom.MCSendStateCB callback) {
        run(() -> {
            batch.state = MobCom.SendState.Sending;
            Reply r = call(HTTP_POST, "/batches", ShadowMCSendManager.batchBody(batch, "items", new JSONArray(fileIDs)));
            if (r.ok()) {
                batch.batchId = r.json.optString("id");
                batch.state = MobCom.SendState.Completed;
            }
            callback.onMCSendState(batch, r.code, r.message);
        });
    }

    // ---- kept downloads ----

    /** Where a download is kept, encrypted, under its physical file id. */
    File kept(String physicalFileId) {
        return new File(client.getDocsDirPath() + "/downloads/" + physicalFileId);
    }

    private File viewable(String physicalFileId) {
        return new File(client.getDocsDirPath() + "/viewable/" + physicalFileId);
    }

    /** Decrypts the kept download into a viewable file of that name; the callback gets its path. */
    @Implementation
    protected void openFile(String physicalFileID, String fileName, MobCom.MCFileCompleteCB callback) {
        opening.add(physicalFileID);
        run(() -> {
            File out = new File(viewable(physicalFileID), fileName);
            client.createDirectoryForFile(out.getParent());
            MobCom.MCCryptoError error = !opening.contains(physicalFileID) ? MobCom.MCCryptoError.CryptoErrorCancelled
                    : kept(physicalFileID).exists() ? client.decryptFile(kept(physicalFileID), out) : MobCom.MCCryptoError.CryptoErrorOpenInFileFailed;
            if (opening.remove(physicalFileID) && error != MobCom.MCCryptoError.CryptoErrorCancelled) {
                boolean ok = error == MobCom.MCCryptoError.CryptoErrorNone;
                callback.onMCFileComplete(physicalFileID, out.getPath(), ok ? MobCom.SUCCESS : MobCom.ERROR_FILE, ok ? "" : "The file could not be opened");
            }
        });
    }

    @Implementation
    protected void cancelOpenFile(String fileId) {
        opening.remove(fileId);
        client.cancelCryptoOperation(kept(fileId));
    }

    @Implementation
    protected boolean cleanUpCachedFile(String pathToFile) {
        return new File(pathToFile).delete();
    }

    /** The app's only caller (FilePreviewFragment) passes the physical file id: its viewable files go. */
    @Implementation
    protected boolean deleteViewableFile(String physicalFileId) {
        File[] files = viewable(physicalFileId).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        return viewable(physicalFileId).delete();
    }

    // ---- folder shares ----

    @Implementation
    protected void getFolderParticipants(long folderId, MobCom.MCParticipantsCB callback) {
        run(() -> {
            Reply r = call(HTTP_GET, "/folders/" + folderId + "/shares", null);
            callback.onParticipantsCB(r.ok() ? ShadowMCSRTManager.participants(r.json.optJSONArray("participants")) : null, r.code, r.message, "");
        });
    }

    /** The app's only caller (ShareFolderOperation) passes whether the participants may only read, whatever MobCom.java names it. */
    @Implementation
    protected void shareFolder(long folderID, List<String> recipients, String message, boolean readOnly, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_POST, "/folders/" + folderID + "/shares", json("emails", new JSONArray(recipients), "message", message, "readOnly", readOnly));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    /** As shareFolder, the caller (FolderAccessEditOperation) passes whether the participant may only read. */
    @Implementation
    protected void changeAccessToFolder(long folderId, String email, boolean readOnly, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_PUT, "/folders/" + folderId + "/shares", json("email", email, "readOnly", readOnly));
            callback.onCompleteCB(r.code, r.message, "");
        });
    }

    /** The caller (FolderAccessEditOperation) passes the participant's user id where MobCom.java names a message; the email is enough. */
    @Implementation
    protected void removeAccessToFolder(long folderId, String email, String userId, MobCom.MCSimpleCompleteCB callback) {
        run(() -> {
            Reply r = call(HTTP_DELETE, "/folders/" + folderId + "/shares?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8), null);
            callback.onCompleteCB(r.code, r.message, "");
        });
    }
}
