/*
 * Java side of a native library that is loaded when the class is initialized. The constructor
 * creates one instance of each manager, stores the host's MCClientCB and then calls native init();
 * finalize() calls native destroy(). Most account, folder, file and transfer operations are native
 * methods that take a single-method callback interface declared here to deliver a result with an
 * errCode and error text. The nested data classes and enums are the values passed across that
 * boundary. MCClientCB works in the other direction: the host supplies paths, settings, HTTP
 * requests, file encryption and secure storage.
 */
package com.lantanix.android.mobcom;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class MobCom
{
    private MCClientCB clientCB;
    private MCUploadManager uploadManager;
    private MCDownloadManager downloadManager;
    private MCSendManager sendManager;
    private LogManager logManager;
    private MCSRTManager srtManager;
    private IAPManager iapManager;

    static {
        // The GNU C++ shared runtime is loaded before the MobCom library so that the runtime is
        // already in the process when MobCom is loaded.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("MobCom");
    }

    /**
     * All managers and clientCB are assigned before init() runs, so they are already set when the
     * native side is first entered.
     */
    public MobCom(MCClientCB cb) {
        uploadManager = new MCUploadManager();
        downloadManager = new MCDownloadManager();
        sendManager = new MCSendManager();
        logManager = new LogManager();
        srtManager = new MCSRTManager();
        iapManager = new IAPManager();
        clientCB = cb;
        init();
    }

    /**
     * destroy() is only called from here, so native cleanup happens when the object is garbage
     * collected; super.finalize() sits in finally so it still runs if destroy() throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    // Callback interface that lives as long as the MobCom object and is used to provide
    // pieces of information from the host to the native library.
    public static interface MCClientCB {
        public void clearWebviewCacheCookies();
        public String getUserAgent();
        public String getDocsDirPath();
        public boolean createDirectoryForFile(String fileId);
        public String getHTTPProxy();
        /**
         * The host performs the HTTP request described by the NetworkRequest; the
         * MAKE_REQUEST_RESPONSE_ constants below are all negative, which keeps them apart from any
         * non-negative result.
         */
        public long makeRequest(NetworkRequest request);
        public static final int MAKE_REQUEST_RESPONSE_UNKNOWN_FAILURE = -1;
        public static final int MAKE_REQUEST_RESPONSE_CANCELLED = -2;
        public static final int MAKE_REQUEST_RESPONSE_NO_CONNECTION = -3;
        public static final int MAKE_REQUEST_RESPONSE_FILE_ERROR = -4;
        public static final int MAKE_REQUEST_RESPONSE_TIMEOUT_ERROR = -5;  
        public String getServerURL();
        /**
         * These take java.io.File by full name because the nested MobCom.File class shadows it
         * inside MobCom.
         */
        public MCCryptoError encryptFile(java.io.File file, java.io.File outFile);
        public MCCryptoError decryptFile(java.io.File file, java.io.File outFile);
        public String getOSVersion();
        public String getAppVersion();
        public String getAppStore();
        public String getLicenseKey();
        public String getPartnerParams();
        public long getFileLocalVersion(String fileId);
        public String getPhysicalFileID(String fileId);
        public long getTimestampFromString(String timestamp);
        /**
         * Secure storage is keyed by an int dataId; setSecureObject reports success as a boolean
         * and getSecureObject reads back by the same id.
         */
        public boolean setSecureObject(int dataId, String value);
        public String getSecureObject(int dataId);
        /**
         * Only the output file is passed, so the output file is what identifies the encrypt or
         * decrypt run to cancel.
         */
        public void cancelCryptoOperation(java.io.File outFile);
    
        /**
         * The AuthMode passed here tells the host which kind of sign-in to repeat.
         */
        public void needAuthServerReauth(AuthMode hints);
    }    
            
    public enum AuthMode {
        AUTH_UNKNOWN, AUTH_MAN, AUTH_OWA, AUTH_SAML, AUTH_PARTNER
    }
    
    public static interface MCCredentialsCB {
        public void onMCCredentialCB(boolean isValid, boolean hasPassword, int errCode, String errDetails);
    }
    
    public static interface MCAuthServerCB {
        public void onMCAuthServerUrlCB(AuthMode authMode, String url, String params);
    }
    
    public static interface MCLoginResultCB {
        public void onMCLoginCB(String email, int errCode, String errDetails);
    }
    
    public static interface MCLogoutCB {
        public void onMCLogoutCB(int errCode, String errDetails);
    }
    
    public static interface MCUserInfoCB {
        public void onMCUserInfoCB(UserInfo info, int errCode, String errDetails);
    }
    
    public static interface MCFolderContentsCB {
        public void onMCFolderContentsCB(Folder folder, int errCode, String errDetails, String errMsg);        
    }
        
    public static interface MCParticipantsCB {
        public void onParticipantsCB(List<MCSRTManager.Participant> participants, int errCode, String errDetails, String errMsg);        
    }
    
    public static interface MCFileInfoCB {
        public void onMCFileInfoCB(File file, int errCode, String errDetails, String errMsg);        
    }
    
    public static interface MCFileLinkCB {
        public void onMCFileLinkCB(String link, int errCode, String errDetails, String errMsg);        
    }
    
    /**
     * A parentID of -1 marks an item as having no parent folder, since real IDs are compared
     * against this value.
     */
    public static final long ROOT_FOLDER_PARENT_ID = -1;

    public static enum SendState {
        Initializing,
        Queued,
        Sending,
        Paused,
        Cancelled,
        Finalizing,
        Completed
    }

    public static enum QueueType
    {
        TRANSFER_QUEUE,
        COMPLETED_QUEUE,
        BOTH_QUEUES
    }

    /**
     * state and pendingState both start as Queued. completedSendingFileLen over
     * targetSendingFileLen gives batch progress: for example 50 of 200 bytes is 25%.
     */
    public static class SendingBatch {
        public String uniqueId;
        public String batchId;
        public SendState state = SendState.Queued;
        public SendState pendingState = SendState.Queued;

        public long targetSendingFileLen;
        public long completedSendingFileLen;

        public List<SendingFile> files;
        public List<String> recipients;
        public String emailMessage;
        public String emailSubject;
        public int allowedDownloads;
        public List<SendControl> sendControls;
    }

    public static enum SendFileState {
        Queued,
        Sending,
        Complete,
        Paused
    }

    /**
     * offset is how many bytes of size are already sent; a file with offset 0 and size 1000 starts
     * from the beginning.
     */
    public static class SendingFile {
        public String uniqueId;
        public String name;
        public long offset;
        public long size;
        public SendFileState state = SendFileState.Queued;
        public String uploadUrl;
        public String fullPath;
        public String batchId;
    }

    public static enum TransferStatus {
        TRANSFER_CONTINUE,
        TRANSFER_CANCEL
    }

    /**
     * The callback gets the whole batch with an errCode and detail text and answers with a
     * boolean.
     */
    public interface MCSendStateCB {
        public boolean onMCSendState(SendingBatch batch, int errCode, String errDetails);
    }

    /**
     * Per-file and per-batch byte counts are passed separately; returning TRANSFER_CANCEL instead
     * of TRANSFER_CONTINUE asks for the transfer to stop.
     */
    public interface MCSendProgressCB {
        public TransferStatus onMCSendProgress(SendingBatch batch, SendingFile file, long fileBytesTransferred, long fileBytesTotal, long batchBytesTransferred, long batchBytesTotal);
    }

    public interface MCFileCompleteCB {
        public boolean onMCFileComplete(String action, String fileName, int errCode, String errDetails);        
    }
    
    /**
     * name and filePath default to empty strings rather than null, and revision and fileSize to 0;
     * offset counts bytes already written to filePath.
     */
    public static class DownloadFile {
        public String    uniqueId;
        public String name = "";
        public String filePath = ""; // destination file path on the system
        public long revision = 0;
        public long fileSize = 0; // total size of file
        
        public long      offset;
        public DownloadState state = DownloadState.Queued;
    }
    
    public static class HightailDownloadFile extends DownloadFile {
    }
    
    /**
     * physicalFileId also defaults to an empty string, like the other string fields of
     * DownloadFile.
     */
    public static class HightailDownloadPhysicalFile extends HightailDownloadFile {
        public String physicalFileId = "";
    }
    
    /**
     * parentId is the target folder's ID and repoFile is a MobCom.File, not a java.io.File;
     * fullPath holds the local source path as a string.
     */
    public static class UploadingFile {
        public String uniqueId;
        public String name;
        public long offset;
        public long parentId;
        public long size;
        public File repoFile;
        public String fullPath;
        public String uploadUrl;
        public String batchId;
        public UploadState state = UploadState.Queued;
        public UploadState pendingState = UploadState.Queued;
    }

    public static enum UploadState {
        Initializing,
        Queued,
        Sending,
        Paused,
        Cancelled,
        Finalizing,
        Completed
    }

    public static enum DownloadState {
        Initializing,
        Queued,
        Downloading,
        Cancelled,
        Paused,
        Finalizing,
        Completed
    }

    public interface MCDownloadStateCB {
        /**
         * The same DownloadFile object handed to downloadFile() can come back here, carrying its
         * updated state.
         */
        public boolean onMCDownloadState(DownloadFile file, int errCode, String errDetails);
    }

    public interface MCDownloadProgressCB {
        /**
         * Like the send and upload progress callbacks, returning TRANSFER_CANCEL requests that
         * this download stop.
         */
        public TransferStatus onMCDownloadProgress(DownloadFile file, long fileBytesTransferred, long fileBytesTotal);
    }

    public interface MCUploadStateCB {
        public boolean onMCUploadState(UploadingFile file, int errCode, String errDetails);
    }

    public interface MCUploadProgressCB {
        public TransferStatus onMCUploadProgress(UploadingFile file, long fileBytesTransferred, long fileBytesTotal);
    }

    public static class UserInfo
    {
        public String userID;
        public String accountType;
        public String accountTypeName;
        public long maxStorage;
        public boolean upgradable;
    }

    /**
     * Common fields of server items: itemID and parentID link an item to its folder, and status
     * can be compared with STATUS_DELETED.
     */
    public static class Item
    {
        public long itemID;
        public String name;
        public long parentID;
        public String status;
        public long createdOn;
        public long updatedOn;
        public long revision;
        public long size;
    }
    
    /**
     * Inside MobCom this name hides java.io.File, so any code here that needs the JDK class must
     * write it in full.
     */
    public static class File extends Item
    {
        public String fileID;
    }
    
    /**
     * children is typed as Item, so each entry can be a File or a Folder and callers tell them
     * apart with instanceof.
     */
    public static class Folder extends Item
    {
       public List<Item> children;
       public long storageQuota;
       public long ownedByUserID;
       public long ownedByWorkspace;
       public String type;
       public boolean deletable;
       public boolean requiresLogin;
       public boolean writeable;
       public boolean canBeShared;
       public int cannotShareCode;
    }
    
   /**
    * No members; subclasses carry one send option each and go into SendingBatch.sendControls.
    */
   public abstract static class SendControl {
       
    }
   
   /**
    * The value is in minutes: 1440 means one day.
    */
   public static class FileExpirationSendControl extends SendControl {
       public FileExpirationSendControl(long minutes) {
           expirationInMinutes = minutes;
       }
       
       public long expirationInMinutes;
   }

   public static class PasswordProtectSendControl extends SendControl {
       public PasswordProtectSendControl(String pass) {
           password = pass;
       }
       
       public String password;
   }
   
   public static class ReturnReceiptSendControl extends SendControl {
       
   }
   
   public static class VRISendControl extends SendControl {
       
   }
    
    
    public enum ItemRemoveState {
        ItemRemoveStateSuccess,
        ItemRemoveStatePending,
        ItemRemoveStateNotFound
    }
    
    public enum PolicyType {
        SendControlsPolicy,
        ShareControlsPolicy,
        PinPolicy
    }
    
    public enum PolicyId {
        SendVRIPolicy,
        SendFileExpirationPolicy,
        SendReturnReceiptPolicy,
        SendPasswordProtectPolicy,
        ShareVRIPolicy,
        PinMaxAttemptsPolicy,
        PinRequiredPolicy
    }
    
    /**
     * pid names which policy this is; each subclass adds a value field of the type that policy
     * needs.
     */
    public static class Policy {
        public PolicyId pid;
    }
    
    public static class SendControlPolicy extends Policy {
        public boolean value;
        public boolean userOverride;
    }
    
    /**
     * This long value hides the boolean value inherited from SendControlPolicy; a reference typed
     * as SendControlPolicy reads the boolean field, while one typed as this class reads the long.
     */
    public static class FileExpirationSendControlPolicy extends SendControlPolicy {
        public long value;
    }
    
    public static class ShareControlPolicy extends Policy {
        public boolean value;
        public boolean userOverride;
    }
    
    public static class PinMaxAttemptsPolicy extends Policy {
        public int value;
    }
    
    public static class PinRequiredPolicy extends Policy {
        public boolean value;
    }
    
    public static enum HTTPRequestMethodType {
        HTTP_UNKNOWN,
        HTTP_GET,
        HTTP_POST,
        HTTP_PUT,
        HTTP_DELETE
    } 

    /**
     * One HTTP request handed to MCClientCB.makeRequest. Download and upload paths plus fileOffset
     * let the host stream a file instead of the body, and the response bytes are stored in
     * response.
     */
    public static class NetworkRequest {
        public String url;
        public String body;
        public HTTPRequestMethodType httpMethod;
        public long fileSize;
        public Map<String,String> headers;        
        public String downloadFilePath;
        /**
         * An int, the same type as the requestId taken by updateRequestProgress.
         */
        public int uniqueID;
        public long fileOffset;
        public String uploadFilePath;
        public String uploadFileName;
        public String uploadBatchID;
        public boolean useBasicAuth;
        public String username;
        public String password;
        public int connectionTimeout;
        public byte[] response;
    }

    /**
     * CryptoErrorNone is the only value without a failure name; the others name the step that
     * failed: opening input, opening output, then init, update or finalize of the cipher.
     */
    public enum MCCryptoError {
        CryptoErrorNone,
        CryptoErrorCancelled,
        CryptoErrorOpenInFileFailed,
        CryptoErrorOpenOutFileFailed,
        CryptoErrorInitCryptFailed,
        CryptoErrorUpdateCryptFailed,
        CryptoErrorFinalizeCryptFailed,
    }

    public static class InAppProduct
    {
        public String productID;
        public String recurrence;
        public List<String> details;
    }
    
    public static class SystemUpdateInfo {
        public String newestVersion;
        public String lastForcedVersion;
        public String updateDescription;
        public String downloadUrl;
        public String whatsNewUrl;
    }
    
    public static interface MCPolicyCB {
        public void onMCPolicyComplete(List<Policy> policies, int errCode, String errDetails, String errMsg);
    }

    public static interface MCProductsCB {
        public void onMCProductsComplete(List<InAppProduct> products, int errCode, String errDetails, String errMsg);
    }

    public static interface MCSystemUpdateInfoCB {
        public void onMCSystemUpdateInfoComplete(SystemUpdateInfo systemUpdateInfo, int errCode, String errMessage, String errDetails);
    }
    
    public static interface MCSimpleCompleteCB {
        public void onCompleteCB(int errCode, String errMessage, String errDetails);
    }

    public static final int STATE_PROGRESS_CALLBACK_PAUSED = 100;

    /**
     * Compared against Item.status to recognise an item on the server that has been deleted.
     */
    public static final String STATUS_DELETED = "DELETED";

    // Top level error codes
    public static final int
        SUCCESS                             = 0,
        ERROR_UNKNOWN                       = 1,
        ERROR_NO_USERAGENT                  = 2,
        ERROR_PROGRESS_CALLBACK_ABORTED     = 3,
        ERROR_PROGRESS_CALLBACK_ABORTED_BY_USER = 4,
        ERROR_SERVER_UNREACHABLE            = 5,
        ERROR_RENEWING_TOKEN                = 6,
        ERROR_FILEDOWNLOAD_INVALID_REVISION = 7,
        ERROR_FILEDOWNLOAD_URL_NOT_FOUND    = 8,
        ERROR_NO_WRITE_PERMISSION           = 9,
        ERROR_NO_READ_PERMISSION            = 10,
        ERROR_MISSING_PASSWORD              = 11,
        ERROR_BAD_STATUS_CODE               = 12,
        ERROR_AUTH_SERVER_USER_NO_MATCH     = 13,
        ERROR_MISSING_USERNAME              = 14,
        ERROR_PARSING_UNEXPECTED_RESPONSE   = 15,
        ERROR_CANNOT_FORWARD_BATCH_GENERIC  = 16,
        ERROR_CANNOT_FORWARD_BATCH_INVALID_BATCHID = 17,
        ERROR_CANNOT_FORWARD_BATCH_INVALID_DOMAIN = 18,
        ERROR_CANNOT_FORWARD_BATCH_PASSWORD_PROTECTION_NO_OVERRIDE = 19,
        ERROR_CANNOT_RESEND_BATCH_GENERIC  = 20,
        ERROR_CANNOT_RESEND_BATCH_INVALID_BATCHID = 21,
        ERROR_CANNOT_RESEND_BATCH_INVALID_DOMAIN = 22,
        ERROR_CANNOT_RESEND_BATCH_PASSWORD_PROTECTION_NO_OVERRIDE = 23,
        ERROR_INVALID_EMAIL_FOUND           = 24,
        ERROR_NEED_TO_LOGIN                 = 25,
        ERROR_BAD_SERVER_RESPONSE           = 26,
        ERROR_BAD_REQUEST                   = 27,
        ERROR_BAD_REQUESTED_RANGE           = 28,
        ERROR_ALREADY_DOWNLOADED            = 29,
        ERROR_FILE                          = 30,
        ERROR_TIMEOUT                       = 31;
        // End of top level error codes

    public static final int
        ERROR_NUM_FILES_EXCEEDS_LIMIT       = 201,
        ERROR_SRT_BATCH_PASSWORD_WRONG      = 158,
        ERROR_SRT_BATCH_PASSWORD_MISSING    = 359,
        
        ERROR_ACCOUNT_ALREADY_EXISTS        = 6004,
        ERROR_FILE_SIZE_EXCEEDS_LIMIT       = 16182,
        ERROR_USER_NOT_REGISTERED           = 6017,
        ERROR_USER_NOT_FOUND                = 6025;
    
    /**
     * Codes past the top-level 0–31 range are sparse, so an errCode must be matched against the
     * named constants, not tested by range.
     */
    public static final int ERROR_FOLDER_NOT_FOUND       = 16042;    
    public static final int
    	ERROR_INVALID_API_SIGNATURE			= 12000,
    	ERROR_INVALID_SAML_DATA				= 16342,
    	ERROR_INVALID_SAML_USER				= 6313,
    	ERROR_EXPIRED_PARTNER_TOKEN         = 6316,
    	ERROR_EXPIRED_SAML_DATA             = 6315,
    	ERROR_MERGE_PARTNER_ACCOUNT         = 6328;
    
    /**
     * A non-static inner class, so each LogManager is bound to the MobCom that created it; both
     * methods run in native code.
     */
    public class LogManager
    {        
        public native void log(String logMessage);
        public native String getLogFilePath();
    }
    
    public class CryptoManager
    {
       
    }

    /**
     * Static, unlike LogManager, so it holds no reference to an enclosing MobCom.
     */
    public static class IAPManager
    {
        public native void getInAppProducts(MCProductsCB callback);
        
        public enum PURCHASE_TYPE {
        	ONE_TIME,
        	SUBSCRIPTION
        }
        
        /**
         * The purchase type, product and signature strings are passed to native code, and the
         * outcome arrives through the simple completion callback.
         */
        public native void productPurchased(PURCHASE_TYPE purchaseType, String product, String signature, MCSimpleCompleteCB callback);
    }

    /**
     * Each getter returns the instance made in the constructor, so repeated calls give the same
     * object for the life of this MobCom.
     */
    public IAPManager getIAPManager() {
        return iapManager;
    }

    public MCSRTManager getSRTManager() {
        return srtManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public MCClientCB getClientCB() {
        return clientCB;
    }

    public MCUploadManager getUploadManager() {
        return uploadManager;
    }

    public MCDownloadManager getDownloadManager() {
        return downloadManager;
    }

    public MCSendManager getSendManager() {
        return sendManager;
    }

    // Methods
    private native void destroy();
    /**
     * Called once, as the constructor's last step.
     */
    private native void init();

    public native void setServerURL(String serverURL);

    /**
     * Same as the overload below with forcedAuthUrlRequest set to false.
     */
    public void login(String username, String password, AuthMode authMode, MCCredentialsCB credsCB, MCAuthServerCB authServerUrlCB, MCLoginResultCB loginCB)
    {
    	loginInternal(username, password, authMode, credsCB, authServerUrlCB, loginCB, false);
    }

    public void login(String username, String password, AuthMode authMode, MCCredentialsCB credsCB, MCAuthServerCB authServerUrlCB, MCLoginResultCB loginCB, boolean forcedAuthUrlRequest)
    {
    	loginInternal(username, password, authMode, credsCB, authServerUrlCB, loginCB, forcedAuthUrlRequest);
    }
    
    /**
     * Takes three callbacks: one for the credential check, one that delivers an auth server URL
     * with its AuthMode, and one for the final login result.
     */
    public native void loginInternal(String username, String password, AuthMode authMode, MCCredentialsCB credsCB, MCAuthServerCB authServerUrlCB, MCLoginResultCB loginCB, boolean forcedAuthUrlRequest);

    /**
     * Takes the same three callbacks as loginInternal, plus a url of the same type that
     * MCAuthServerCB delivers.
     */
    public native void doAuthServerLogin(String email, AuthMode authMode, String url, MCCredentialsCB credsCB, MCAuthServerCB authServerUrlCB, MCLoginResultCB loginCB);
    public native void logout(MCLogoutCB logoutCB);
    public native void linkAccounts(String username, String password, MCLoginResultCB callback);
    public native void resume();
    public native void pause();
    public native void getUserInfo(MCUserInfoCB callback);
    public native void getFolderContents(long folderId, MCFolderContentsCB callback);
    public native void createFolder(long parentFolderId, String folderName, MCFolderContentsCB callback); 
    public native void resetUserPassword(String password, MCSimpleCompleteCB callback);
    public native void createUser(String username, String password, String firstName, String lastName, MCSimpleCompleteCB callback);

    /**
     * The host reports byte progress for a request by its int id; the native side answers with an
     * int.
     */
    public native int updateRequestProgress(int requestId, long fileBytesTransferred, long fileBytesTotal);
    public native void cancelOpenFile(String fileId);
    public native void moveFolder(long folderId, long newParentFolderId, MCFolderContentsCB callback);
    public native void moveFile(long folderId, long newFolderId, MCFileInfoCB callback);    

    public native void deleteFolder(long folderId, MCSimpleCompleteCB callback);
    public native void deleteFile(long folderId, MCSimpleCompleteCB callback);
    
    public native void getFolderParticipants(long folderId, MCParticipantsCB callback);    
    public native void changeAccessToFolder(long folderId, String email, boolean writeAccess, MCSimpleCompleteCB callback);
    public native void removeAccessToFolder(long folderId, String email, String personalMessage, MCSimpleCompleteCB callback);

    public native void getFileInfo(long fileId, MCFileInfoCB callback);    
    public native void renameFile(long fileId, String newName, MCFileInfoCB callback);
    public native void renameFolder(long fileId, String newName, MCFolderContentsCB callback);
    public native void changeRequireLoginForFolder(long folderId, boolean requiresLogin, MCSimpleCompleteCB callback);
    
    /**
     * Only the policy types in the EnumSet are requested; all matching policies come back as one
     * list in MCPolicyCB.
     */
    public native void getPolicies(MCPolicyCB callback, EnumSet<PolicyType> policyTypes);
 
    public native void getSystemUpdateInfo(MCSystemUpdateInfoCB callback);
    
    // Transfer functions
    public native void uploadFile(UploadingFile file);
    public native void downloadFile(DownloadFile file);
    
    // File functions
    public native void getLinkForFile(long fileId, MCFileLinkCB callback);
    
    public native void sendFile(SendingBatch batch);
    /**
     * Unlike sendFile, this sends files already on the server, named by their long IDs, and
     * reports state through the callback given here.
     */
    public native void sendRemoteFile(SendingBatch batch, List<Long> fileIDs, MCSendStateCB callback);
    
    /**
     * The file is named by its physical file ID; the outcome arrives in MCFileCompleteCB with an
     * action string and the file name.
     */
    public native void openFile(String physicalFileID, String fileName, MCFileCompleteCB callback);
    public native void shareFolder(long folderID, List<String> recipients, String message, boolean allowedToReceive, MCSimpleCompleteCB mcSimpleCompleteCB);

    /**
     * Both this and deleteViewableFile report success as a boolean and take no callback.
     */
    public native boolean cleanUpCachedFile(String pathToFile);
    
    public native boolean deleteViewableFile(String fileName);

}
