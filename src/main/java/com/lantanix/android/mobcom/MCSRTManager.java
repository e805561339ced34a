/*
 * Wraps native (JNI) queries for sent and received batches and for incoming and outgoing shares,
 * and declares the public data classes and callback interfaces those queries report through. Each
 * public getter turns its enum argument into an ordinal and forwards it to a private native
 * overload. Every method returns void, so results come back only through callbacks. Batch paging
 * and share paging each take a reset flag.
 */
package com.lantanix.android.mobcom;

import java.util.List;

public class MCSRTManager
{    
    /**
     * The native side receives the BatchType ordinal, not the enum, so SENT is passed as 0,
     * RECEIVED as 1 and SENT_OR_RECEIVED as 2; reordering or inserting constants changes the
     * number sent.
     */
    public  void getNextBatchPage(MCSRTManager.BatchType type, MCSRTManager.BatchPageCB cb, boolean reset)
    {
        getNextBatchPageInternal(type.ordinal(), cb, reset);
    }
    /**
     * ShareType is mapped the same way, with IN passed as 0 and OUT as 1.
     */
    public  void getNextSharePage(MCSRTManager.ShareType type, MCSRTManager.SharePageCB cb, boolean reset)
    {
        getNextSharePageInternal(type.ordinal(), cb, reset);
    }
    public  void getBatch(MCSRTManager.BatchType type, String id, MCSRTManager.BatchCB cb) {
        getBatchInternal(type.ordinal(), id, cb);
    }
    /**
     * Differs from the three-argument getBatch only by forwarding a password to the matching
     * native overload.
     */
    public  void getBatch(MCSRTManager.BatchType type, String id, String password, MCSRTManager.BatchCB cb)
    {
        getBatchInternal(type.ordinal(), id, password, cb);
    }
    public native void storeBatch(String location, long batchId, MobCom.MCSimpleCompleteCB cb, String rangeFilter);
    /**
     * Unlike storeBatch, this also takes a list of file ID strings; the batch ID is a long here,
     * while getBatch takes its ID as a String.
     */
    public native void storeBatchFiles(String location, List<String> fileIds, long batchId, MobCom.MCSimpleCompleteCB cb, String rangeFilter);
    private native void getBatchInternal(int type, String id, MCSRTManager.BatchCB cb); 
    private native void getBatchInternal(int type, String id, String password, MCSRTManager.BatchCB cb); 
    private native void getNextBatchPageInternal(int type, MCSRTManager.BatchPageCB cb, boolean reset);
    private native void getNextSharePageInternal(int type, MCSRTManager.SharePageCB cb, boolean reset);
    
    public enum StringStyle {
        OK,
        WARNING
    }
    public enum BatchStatus {
        OK,
        DELETED,
        UNKNOWN
    }

    /**
     * BatchCB and BatchPageCB results arrive as this type; every field is public and mutable, and
     * the TS fields are longs.
     */
    public static class Batch {
        public String name;
        public String id;
        public String subject;
        public boolean hasExpired;
        public boolean showExpirationInFeed;
        public StringStyle downloadStringStyle;
        public boolean showTrackDownloadsPromo;
        public int downloadCount;
        public boolean requiresPassword;
        public boolean downloaded;
        public boolean canStore;
        public BatchStatus status;
        public long creationTS;
        public long expirationTS;
        public String downloadLink;
        public String message;
        public boolean canForward;
        public String cannotForwardReason;
        public List<File> files;
        public int totalFileCount;
        public BatchType   type;
    }
    
    public enum BatchType {
        SENT,
        RECEIVED,
        SENT_OR_RECEIVED
    }
    
    /**
     * Because SentBatch extends Batch, it can appear in the List<Batch> a BatchPageCB receives,
     * but reading recipients needs a cast.
     */
    public static class SentBatch extends Batch
    {
        public List<Recipient> recipients;
        public int totalRecipientCount;
    }
    
    // SentBatch and ReceivedBatch have mostly the same fields - differences are:
    // SentBatch: recipients, totalRecipientCount
    // ReceivedBatch: sender name and email
    
    public static class SentOrReceivedBatch extends Batch
    {
        /**
         * Combines the sender fields of ReceivedBatch with the recipient fields of SentBatch, yet
         * extends Batch directly rather than either of them.
         */
        public String senderName;
        public String senderEmail;
        public List<Recipient> recipients;
        public int totalRecipientCount;
    }
    public static class ReceivedBatch extends Batch
    {
        public String senderName;
        public String senderEmail;
    }

    public static class Recipient
    {
        public String name;
        public String email;
        public boolean downloaded;
        public StringStyle downloadStringStyle;
        public long lastDownloadTS;
        public int downloadCount;
        public boolean canResend;
        public String cannotResendReason;
    }
    
    public static class File
    {
        public String name;
        public String id;
        public String sizeString;
        public int downloadCount;
        public boolean canView;
        public int downloadsAllowed;
        public boolean downloaded;
    }
    
    public enum ShareType {
        IN,
        OUT
    }

    public static class Share
    {
        public ShareType type;
        public String sharerName;
        public String sharerEmail;
        public String sharerUserID;
        public String folderID;
        public String folderName;
        public String workspaceID;
        public int totalParticipantCount;
        public List<Participant> participants;
        public long timestamp;
    }
    
    public static class Participant
    {
        public String id;
        public String name;
        public String email;
        public boolean readOnly;
        public long shareTS;
        public boolean accepted;
        public long acceptTS;
        public String message;
        
    }

    public interface BatchCB
    {        
        /**
         * Carries an int statusCode beside the description and error code; the page callbacks have
         * no status code and pass a total count instead.
         */
        abstract void onBatchCB(Batch batchResult, int statusCode, String statusDescription, String errorCode);
    }
    
    public interface BatchPageCB
    {
        /**
         * totalBatchCount is passed as a separate int, so it need not equal batchList.size().
         */
        abstract void onBatchPageCB(List<Batch> batchList, int totalBatchCount, String statusDescription, String errorCode);
    }
    
    public interface SharePageCB
    {
        abstract void onSharePageCB(List<Share> shareList, int totalShareCount, String statusDescription, String errorCode);
    }
}
