/*
 * Holds the recipients, file paths and user send options of a batch being composed, and converts
 * it to and from MobCom.SendingBatch and an Android Parcel. The unique id is either passed in or
 * derived from the two lists plus the current time, and equals and hashCode depend only on that
 * id. toMobCom builds the HTSendingFile list from the paths on first use, then turns the options
 * into send controls. writeToParcel and CREATOR must read and write the fields in the same order,
 * with an int flag before each nullable value.
 */
package com.lantanix.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents an in-construction batch of files being sent
 */
public class SendingBatch implements Parcelable, TrackerEvent {
	/**
	 * filesToSend holds raw paths, and sendingFiles holds the objects built from them. fromMobCom
	 * fills only sendingFiles and leaves filesToSend null.
	 */
	private List<String> filesToSend;
	private List<String> recipientEmails;
	private List<HTSendingFile> sendingFiles;

	private long uniqueId;
	
	// User input settings
	private String subject;
	private String message;
	private boolean requestReturnReceipt = false;
	private boolean verifyRecipients = false;
	private String password;
	/**
	 * In toMobCom, null and 0 both mean the default expiration. Any other value is an absolute
	 * time that is turned into minutes from now.
	 */
	private Long customExpirationDate; //customExpirationDate in milliseconds, -1 for no expiration

	/**
	 * Private no-arg constructor
	 */
	@SuppressWarnings("unused")
	private SendingBatch(){}

	/**
	 * Create meta-information only (no file sizes calculated)
	 */
	public SendingBatch(long uniqueId) {
		// Only the id is set, and the recipient and file lists stay null until assigned.
		this.uniqueId = uniqueId;
	}

	/**
	 * Creates a new batch and auto-generates a unique ID.
	 */
	public SendingBatch(List<String> recipientEmails,
			List<String> filesToSend) {
		// Both lists must be non-null, because their hashCode is taken to derive the id.
		this(getUniqueIdHash(recipientEmails,filesToSend)); // sets unique ID
		this.recipientEmails = recipientEmails;
		this.filesToSend = filesToSend;
	}

	public long getUniqueId() {
		return uniqueId;
	}
	public String getUniqueIdString() {
		return Long.toString(uniqueId);
	}
	public List<String> getRecipientEmails() {
		return recipientEmails;
	}
	public List<String> getFilesToSend() {
		return filesToSend;
	}
	public List<HTSendingFile> getSendingFiles() {
		return sendingFiles;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getRequestReturnReceipt() {
		return requestReturnReceipt;
	}

	public void setRequestReturnReceipt(boolean returnReceipt) {
		this.requestReturnReceipt = returnReceipt;
	}

	public boolean getVerifyRecipients() {
		return verifyRecipients;
	}

	public void setVerifyRecipients(boolean verifyRecipients) {
		this.verifyRecipients = verifyRecipients;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public Long getCustomExpirationDate() {
		return customExpirationDate;
	}

	public void setCustomExpirationDate(Long date) {
		customExpirationDate = date;
	}

	/**
	 * Builds the sending files from the file paths, if any, and returns them.
	 */
	public List<HTSendingFile> generateHTSendingFiles() {
		// Without paths, whatever list already exists is returned, whether null or filled by
		// fromMobCom. With paths, each call replaces it with freshly built objects.
		if(filesToSend == null) {
			return this.sendingFiles;
		}
		
		// Build the file information list
		this.sendingFiles = new LinkedList<HTSendingFile>();
		for(String path : filesToSend) {
			// Each file is tagged with the batch id so it can be tied back to this batch.
			HTSendingFile childSendingFile = new HTSendingFile(path,this.uniqueId);
			this.sendingFiles.add(childSendingFile);
		}
		return this.sendingFiles;
	}

	public MobCom.SendingBatch toMobCom() {
		MobCom.SendingBatch mcOut = new MobCom.SendingBatch();

		mcOut.uniqueId = this.getUniqueIdString();
		// Add the files
		if(this.sendingFiles == null)
			this.generateHTSendingFiles();
		List<MobCom.SendingFile> mcSendingFiles = new LinkedList<MobCom.SendingFile>();
		if(this.sendingFiles != null)
			for(HTSendingFile fileToAdd : this.sendingFiles) {
				mcSendingFiles.add(fileToAdd.toMobCom(this.uniqueId));
			}
		mcOut.files = mcSendingFiles;
		// Recipients
		mcOut.recipients = this.recipientEmails;
		// Subject/message
		mcOut.emailSubject = this.subject;
		mcOut.emailMessage = this.message;
		// Send controls (return receipt, VRI, password protect, expiration)
		List<MobCom.SendControl> sendControls = new ArrayList<MobCom.SendControl>(4); // It will not exceed this
		// Return receipt
		if(this.requestReturnReceipt)
			sendControls.add(new MobCom.ReturnReceiptSendControl());
		//VRI
		if(this.verifyRecipients)
			sendControls.add(new MobCom.VRISendControl());
		// Password protection
		if(this.password != null)
			sendControls.add(new MobCom.PasswordProtectSendControl(this.password));
		// Expiration
		if (this.customExpirationDate == null || this.customExpirationDate == 0)
			// default expiration
			;
		else if(this.customExpirationDate == -1) {
			sendControls.add(new MobCom.FileExpirationSendControl(-1));
		}
		else {
			// Integer division gives whole minutes. For example, a date 5,400,000 ms ahead yields
			// 90, and anything less than a minute ahead yields 0.
			long diffTime = (this.customExpirationDate - (new Date()).getTime())
					/ DateUtils.MINUTE_IN_MILLIS;
			sendControls.add(new MobCom.FileExpirationSendControl(diffTime));
		}
		// When no option is chosen, sendControls on the MobCom object is left as it was
		// constructed.
		if(!sendControls.isEmpty())
			mcOut.sendControls = sendControls;
		// batchId and uniqueId carry the same string.
		mcOut.batchId = getUniqueIdString();
		Log.d("SendingBatch","BatchId: " + mcOut.batchId);
		return mcOut;
	}

	public static SendingBatch fromMobCom(MobCom.SendingBatch fromMc) {
		// uniqueId must parse as a long, or NumberFormatException is thrown; files must be
		// non-null for the loop.
		SendingBatch newBatch = new SendingBatch(Long.parseLong(fromMc.uniqueId));
		newBatch.recipientEmails = fromMc.recipients;
		newBatch.sendingFiles = new LinkedList<HTSendingFile>();
		for(MobCom.SendingFile sendingFile : fromMc.files) {
			newBatch.sendingFiles.add(HTSendingFile.fromMobCom(sendingFile));
		}
		if(fromMc.emailSubject != null) newBatch.setSubject(fromMc.emailSubject);
		if(fromMc.emailMessage != null) newBatch.setMessage(fromMc.emailMessage);
		return newBatch;
	}

	@Override
	public int hashCode() {
		// Based on the same string that equals compares, so equal batches hash equally.
		return 17 * this.getUniqueIdString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SendingBatch) {
			SendingBatch that = (SendingBatch) obj;
			return this.getUniqueIdString().equals(that.getUniqueIdString());
		} else return false;
	}

	@Override
	public String toString() {
		return "SendingBatch{ uniqueId=" + uniqueId
				+ "; recipientEmails=" + recipientEmails + "; filesToSend="
				+ filesToSend + "; subject=" + this.getSubject() 
				+ "; message=" + this.getMessage() 
				+ "; requestReturnReceipt=" + requestReturnReceipt
				+ "; verifyRecipients=" + verifyRecipients
				+ "; password=" + password 
				+ "; customExpiration=" + customExpirationDate + "}";
	}

	private static long getUniqueIdHash(List<String> recipientEmails,
			List<String> filesToSend) {
		// Adding the current time makes two batches with identical lists built in different
		// milliseconds get different ids; long arithmetic wraps silently on overflow.
		return 31L * recipientEmails.hashCode()
				+ 17 * filesToSend.hashCode()
				+ System.currentTimeMillis();
	}

	@Override
	public Direction getDirection() {
		// A sending batch is always outgoing.
		return TrackerEvent.Direction.OUT;
	}

	@Override
	public long getTime() {
		// Returns the clock at each call, not a stored creation time, so successive calls differ.
		return (new Date()).getTime();
	}
	
	// Parcelable interface
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This write order is the contract that createFromParcel reads back step by step.
		parcel.writeLong(this.uniqueId);
		parcel.writeStringList(this.recipientEmails);
		parcel.writeStringList(this.filesToSend);
		// A 1 flag is followed by the string, and a 0 flag writes nothing more, which lets null
		// survive the round trip.
		parcel.writeInt(this.subject != null?1:0);
		if(this.subject!=null)
			parcel.writeString(this.subject);
		parcel.writeInt(this.message != null?1:0);
		if(this.message!=null)
			parcel.writeString(this.message);
		parcel.writeInt(this.requestReturnReceipt?1:0);
		parcel.writeInt(this.verifyRecipients?1:0);
		parcel.writeInt(this.password!=null?1:0);
		if(this.password!=null)
			parcel.writeString(this.password);
		// The same presence-flag pattern is used here, with a long payload when present.
		parcel.writeInt(this.customExpirationDate==null?0:1);
		if(this.customExpirationDate!=null)
			parcel.writeLong(this.customExpirationDate);
	}
	
	public static final Parcelable.Creator<SendingBatch> CREATOR = 
			new Parcelable.Creator<SendingBatch>() {

		@Override
		public SendingBatch createFromParcel(Parcel in) {
			// Reads fields in exactly the order writeToParcel wrote them.
			SendingBatch out = new SendingBatch(in.readLong());
			
			out.recipientEmails = new LinkedList<String>();
			in.readStringList(out.recipientEmails);
			out.filesToSend = new LinkedList<String>();
			// Paths are read into a temporary list and then copied, so filesToSend is always a new
			// non-null LinkedList.
			List<String> inputFilePaths = new LinkedList<String>();
			in.readStringList(inputFilePaths);
			for(String eachPath : inputFilePaths) {
				out.filesToSend.add(eachPath);
			}
			if(in.readInt()==1) { 
				out.setSubject(in.readString());
			}
			if(in.readInt()==1) {
				out.setMessage(in.readString());
			}
			// The booleans are plain flags with no payload, so only the value 1 turns each one on.
			if(in.readInt()==1) {
				out.setRequestReturnReceipt(true);
			}
			if(in.readInt()==1) {
				out.setVerifyRecipients(true);
			}
			if(in.readInt()==1) {
				out.setPassword(in.readString());
			}
			if(in.readInt()==1) {
				out.setCustomExpirationDate(in.readLong());
			}
			
			return out;
		}

		@Override
		public SendingBatch[] newArray(int size) {
			return new SendingBatch[size];
		}
		
	};
}
