/*
 * Mutable model of one send: the mode, recipients, message, files and send-control settings
 * (restrict access, password, return receipt, expiration). Recipients and files are kept in
 * insertion-ordered sets and handed out only as read-only views, so duplicates collapse and order
 * is kept. writeToParcel and createFromParcel must stay field-for-field in the same order: mode,
 * recipients, both messages, files, the flags and password, then an optional expiration behind a
 * presence byte. toString reports whether a password is set, not its value.
 */
package com.lantanix.android.ui.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SendOperationData implements Parcelable {

    public static final Parcelable.Creator<SendOperationData> CREATOR
        = new Parcelable.Creator<SendOperationData>() {

        @Override
        public SendOperationData createFromParcel(Parcel source) {
            return SendOperationData.createFromParcel(source);
        }

        @Override
        public SendOperationData[] newArray(int size) {
            return new SendOperationData[size];
        }
    };

    // Mode this send operation is configured in
    private SendComposerActivity.SendMode mSendMode;

    // Intended recipients
    private Set<String> mRecipients = new LinkedHashSet<String>();

    // Message delivered with the data on recipient side
    private String mMessage;

    // First message that was set
    private String mInitialMessage;

    // Set of files to send to recipients
    // (local file names, or remote file ids stored as strings)
    private Set<String> mFiles = new LinkedHashSet<String>();

    // Send controls settings
    private boolean mRestrictAccess;
    /**
     * Stored as given; toString shows only whether it is non-null.
     */
    private String mPassword;
    private boolean mPasswordSkipped;
    private boolean mReceiptReturnEnabled;
    private SendExpiration mExpiration;

    public void setSendMode(SendComposerActivity.SendMode sendMode) {
        mSendMode = sendMode;
    }

    public SendComposerActivity.SendMode getSendMode() {
        return mSendMode;
    }

    public void addRecipient(String recipient) {
        mRecipients.add(recipient);
    }

    public void addRecipients(String[] recipients) {
        for (String r : recipients) {
            mRecipients.add(r);
        }
    }

    /**
     * A read-only view of the live set, so later additions show through it.
     */
    public Set<String> getRecipients() {
        return Collections.unmodifiableSet(mRecipients);
    }

    /**
     * The first call fixes mInitialMessage and later calls change only mMessage; for example, 'Hi'
     * then 'Hello' leaves the initial message as 'Hi'. A first call with null leaves it unset, so
     * a later call can still fill it.
     */
    public void setMessage(String message) {
        mMessage = message;
        if (mInitialMessage == null) {
            mInitialMessage = message;
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public String getInitialMessage() {
        return mInitialMessage;
    }

    public void addFile(String file) {
        mFiles.add(file);
    }

    /**
     * Ids are stored as decimal strings, so addFile(42L) and addFile("42") make one entry, and
     * removeFile(42L) removes it.
     */
    public void addFile(Long fileId) {
        mFiles.add(fileId.toString());
    }

    public void removeFile(String file) {
        mFiles.remove(file);
    }

    public void removeFile(Long fileId) {
        mFiles.remove(fileId.toString());
    }

    public void addFiles(String[] files) {
        for (String f : files) {
            mFiles.add(f);
        }
    }

    public void addFiles(Long[] files) {
        for (Long f : files) {
            mFiles.add(f.toString());
        }
    }

    public Set<String> getFiles() {
        return Collections.unmodifiableSet(mFiles);
    }

    public void setRestrictAccessEnabled(boolean isEnabled) {
        mRestrictAccess = isEnabled;
    }

    public boolean isRestrictAccessEnabled() {
        return mRestrictAccess;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPasswordSkipped(boolean passwordSkip) {
    	mPasswordSkipped = passwordSkip;
    }

    public boolean isPasswordSkipped() {
        return mPasswordSkipped;
    }

    public void setReceiptReturnEnabled(boolean isEnabled) {
        mReceiptReturnEnabled = isEnabled;
    }

    public boolean isReceiptReturnEnabled() {
        return mReceiptReturnEnabled;
    }

    public void setExpiration(SendExpiration expiration) {
        mExpiration = expiration;
    }

    public SendExpiration getExpiration() {
        return mExpiration;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper function for Parcelable functionality
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mSendMode);

        String[] recipients = toArray(mRecipients);
        // The explicit count lets createFromParcel size the array that readStringArray fills;
        // writeStringArray also writes its own length.
        dest.writeInt(recipients.length);
        dest.writeStringArray(recipients);

        dest.writeString(mMessage);
        dest.writeString(mInitialMessage);

        String[] files = toArray(mFiles);
        dest.writeInt(files.length);
        dest.writeStringArray(files);

        dest.writeByte((byte) (mRestrictAccess ? 1 : 0));
        dest.writeString(mPassword);
        dest.writeByte((byte) (mPasswordSkipped ? 1 : 0));
        dest.writeByte((byte) (mReceiptReturnEnabled ? 1 : 0));

        // Presence byte: 0 means no expiration follows, so the reader must check it before calling
        // readParcelable.
        byte b = (byte) ((mExpiration != null) ? 1 : 0);
        dest.writeByte(b);
        if (b > 0) {
            dest.writeParcelable(mExpiration, flags);
        }
    }

    private static SendOperationData createFromParcel(Parcel source) {

        SendOperationData sendOperationData = new SendOperationData();

        // Send mode
        sendOperationData.setSendMode((SendComposerActivity.SendMode)source.readSerializable());

        // Recipients
        int numberOfRecipients = source.readInt();
        String[] recipients = new String[numberOfRecipients];
        // readStringArray expects the preallocated array to match the length stored by
        // writeStringArray, so the count written just before it must agree.
        source.readStringArray(recipients);
        sendOperationData.addRecipients(recipients);

        // Message
        sendOperationData.setMessage(source.readString());
        // setMessage has just copied the message into mInitialMessage, so the parceled initial
        // value overwrites it directly to restore the original pair.
        sendOperationData.mInitialMessage = source.readString();

        // Files
        int numberOfFiles = source.readInt();
        String[] files = new String[numberOfFiles];
        source.readStringArray(files);
        sendOperationData.addFiles(files);

        // Send controls
        sendOperationData.setRestrictAccessEnabled(source.readByte() != 0);
        sendOperationData.setPassword(source.readString());
        sendOperationData.setPasswordSkipped(source.readByte() != 0);
        sendOperationData.setReceiptReturnEnabled(source.readByte() != 0);

        if (source.readByte() != 0) {
            // SendExpiration's class loader lets the Parcel find that class's CREATOR.
            SendExpiration expiration = (SendExpiration) source.readParcelable(SendExpiration.class.getClassLoader());
            sendOperationData.setExpiration(expiration);
        }

        return sendOperationData;
    }

    private String[] toArray(Set<String> set) {
        String[] returnArray = new String[set.size()];
        return set.toArray(returnArray);
    }

    @Override
    public String toString() {
        // Recipients, message and files appear in full, while the password appears only as PA true
        // or false.
        return String.format(
            "[To: %s, Msg:%s, Files:%s RA:%b PA:%b RR:%b EX:%s]",
            Arrays.toString(toArray(mRecipients)),
            mMessage,
            Arrays.toString(toArray(mFiles)),
            mRestrictAccess,
            (mPassword != null),
            mReceiptReturnEnabled,
            mExpiration);
    }
}
