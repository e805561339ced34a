/*
 * Extends the batch model with a list of recipients and reports its type as SENT. Each recipient
 * tracks download progress, resend permission and an optional database row id. Both MCSRTManager
 * constructors copy the shared fields through SRTBatch and wrap each source recipient in a
 * Recipient. Parceling appends the recipient array after the base fields. Each Recipient writes
 * and reads its own fields in a matching fixed order and stores a missing row id as -1.
 */
package com.lantanix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantanix.android.mobcom.MCSRTManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SRTSentBatch extends SRTBatch
{
	public static class Recipient
											implements Parcelable
	{
		private String email;
		private String name;
		private int downloadCount;
		private StringStyle downloadStringStyle;
		private boolean downloaded;
		private long lastDownloadTS;
		private boolean canResend;
		private String cannotResendReason;
		/**
		 * Null when no database row is known; parceling stores null as -1.
		 */
		private Long dbRowid;


		public Recipient()
		{
		}	// ctor()


		//	Parcel ctor:
		public Recipient(Parcel p)
		{
			//	get the boolean flag array from the parcel:
			boolean[] bools = new boolean[2];
			// canResend then downloaded, matching writeToParcel; the other fields follow in the
			// same order on both sides, alphabetical by field name.
			p.readBooleanArray(bools);
			this.canResend = bools[0];
			this.downloaded = bools[1];

			this.cannotResendReason = p.readString();
			this.dbRowid = p.readLong();
			// -1 is the marker writeToParcel uses for a missing row id, so it becomes null again
			// here.
			this.dbRowid = (this.dbRowid == -1) ? null : this.dbRowid;
			this.downloadCount = p.readInt();
			// An enum ordinal written by writeToParcel; for example, 0 gives OK and 1 gives
			// WARNING.
			this.downloadStringStyle = StringStyle.values()[p.readInt()];
			this.email = p.readString();
			this.lastDownloadTS = p.readLong();
			this.name = p.readString();
		}	// ctor()


		public Recipient(MCSRTManager.Recipient recipient)
		{
			this.email = recipient.email;
			this.name = recipient.name;
			this.downloadCount = recipient.downloadCount;
			// Maps the MCSRTManager style to the local StringStyle constant with the same name.
			switch (recipient.downloadStringStyle)
			{
				case OK:
					this.downloadStringStyle = StringStyle.OK;
					break;

				case WARNING:
					this.downloadStringStyle = StringStyle.WARNING;
					break;

				default:
					break;
			}
			this.downloaded = recipient.downloaded;
			this.lastDownloadTS = recipient.lastDownloadTS;
			this.canResend = recipient.canResend;
			this.cannotResendReason = recipient.cannotResendReason;
		}	// ctor()


		//	email:
		//------------------------------------------------------------------
		public String getEmail()
		{
			return email;
		}	// getEmail()

		public void setEmail(String email)
		{
			this.email = email;
		}	// setEmail()


		//	name:
		//------------------------------------------------------------------
		public String getName()
		{
			return name;
		}	// getName()

		public void setName(String name)
		{
			this.name = name;
		}	// setName()

		public String getDisplayableName()
		{
			// Falls back to the email address when the name is empty.
			return !name.isEmpty() ? name : email;
		}	// getDisplayableName()


		//	downloadCount:
		//------------------------------------------------------------------
		public int getDownloadCount()
		{
			return downloadCount;
		}	// getDownloadCount()

		public void setDownloadCount(int downloadCount)
		{
			this.downloadCount = downloadCount;
		}	// setDownloadCount()


		//	downloadStringStyle:
		//------------------------------------------------------------------
		public StringStyle getDownloadStringStyle()
		{
			return downloadStringStyle;
		}	// getDownloadStringStyle()

		public void setDownloadStringStyle(StringStyle downloadStringStyle)
		{
			this.downloadStringStyle = downloadStringStyle;
		}	// setDownloadStringStyle()


		//	downloaded:
		//------------------------------------------------------------------
		public boolean isDownloaded()
		{
			return downloaded;
		}	// isDownloaded()

		public void setDownloaded(boolean downloaded)
		{
			this.downloaded = downloaded;
		}	// setDownloaded()


		//	lastDownloadTS:
		//------------------------------------------------------------------
		public long getLastDownloadTS()
		{
			return lastDownloadTS;
		}	// getLastDownloadTS()

		public void setLastDownloadTS(long lastDownloadTS)
		{
			this.lastDownloadTS = lastDownloadTS;
		}	// setLastDownloadTS()


		//	canResend, cannotResendReason:
		//----------------------------------------------------------------------
		public boolean canResend()
		{
			return canResend;
		}	// canResend()

		public void setCanResend(boolean canResend)
		{
			this.canResend = canResend;
		}	// setCanResend()

		public String getCannotResendReason()
		{
			return cannotResendReason;
		}	// getCannotResendReason()

		public void setCannotResendReason(String cannotResendReason)
		{
			this.cannotResendReason = cannotResendReason;
		}	// setCannotResendReason()


		//	dbRowid:
		//----------------------------------------------------------------------
		public Long getDbRowid()
		{
			return dbRowid;
		}	// getDbRowid()

		public void setDbRowid(Long dbRowid)
		{
			this.dbRowid = dbRowid;
		}	// setDbRowid()


		@Override
		public String toString()
		{
			// Shows only the email and name; the download and resend fields are left out.
			return "Recipient [email=" + email + ", name=" + name + "]";
		}	// toString()


		//	Parcelable methods:
		//------------------------------------------------------------------
		@Override
		public int describeContents()
		{
			return 0;
		}	// describeContents()


		@Override
		public void writeToParcel(Parcel p, int flags)
		{
			//	booleans:
			boolean[] bools =
			{
				canResend,
				downloaded,

			};
			// The write order from here on is exactly the order the Parcel constructor reads;
			// change both together.
			p.writeBooleanArray(bools);

			//	strings:
			p.writeString(cannotResendReason);

			//	basic types:
			p.writeLong((dbRowid == null) ? -1 : dbRowid);
			p.writeInt(downloadCount);
			// Writing the ordinal needs a non-null downloadStringStyle.
			p.writeInt(downloadStringStyle.ordinal());
			p.writeString(email);
			p.writeLong(lastDownloadTS);
			p.writeString(name);
		}	// writeToParcel()


		public static final Parcelable.Creator<Recipient> CREATOR =
			new Parcelable.Creator<Recipient>()
		{
			public Recipient createFromParcel(Parcel p)
			{
				return new Recipient(p);
			}	// createFromParcel()


			public Recipient[] newArray(int size)
			{
				return new Recipient[size];
			}	// newArray()

		};	// CREATOR
		//------------------------------------------------------------------
	}	// class Recipient

	private List<Recipient> recipients;


	public SRTSentBatch()
	{
	}	// ctor()


	public SRTSentBatch(MCSRTManager.SentBatch sentBatch)
	{
		super(sentBatch);
		// Each source recipient is wrapped, in order, into a list presized to the source count.
		this.recipients = new ArrayList<Recipient>(sentBatch.recipients.size());
		for (MCSRTManager.Recipient recipient : sentBatch.recipients)
			this.recipients.add(new Recipient(recipient));
	}	// ctor()


	public SRTSentBatch(MCSRTManager.SentOrReceivedBatch batch)
	{
		// Copies the shared fields and recipients from the combined sent-or-received batch type,
		// in the same way as the SentBatch constructor.
		super(batch);
		this.recipients = new ArrayList<Recipient>(batch.recipients.size());
		for (MCSRTManager.Recipient recipient : batch.recipients)
			this.recipients.add(new Recipient(recipient));
	}	// ctor()


	//	Parcel ctor:
	protected SRTSentBatch(Parcel p)
	{
		// The base fields come first, because writeToParcel calls super.writeToParcel before it
		// writes the recipients.
		super(p);

		//	The parcel returns a Parcelable[], so the elements
		//	are copied into a Recipient[].
		Parcelable[] parcelables =
			p.readParcelableArray(Recipient.class.getClassLoader());
		Recipient[] oRecipients = new Recipient[parcelables.length];
		System.arraycopy(parcelables, 0, oRecipients, 0, parcelables.length);
		// Wrapped in an ArrayList, so unlike the base file list, this recipients list can grow or
		// shrink.
		this.recipients = new ArrayList<Recipient>(Arrays.asList(oRecipients));

	}	// ctor()


	@Override
	public BatchType getType()
	{
		return BatchType.SENT;
	}	// getType()


	//	recipients:
	//----------------------------------------------------------------------
	public List<Recipient> getRecipients()
	{
		return recipients;
	}	// getRecipients()

	public void setRecipients(List<Recipient> recipients)
	{
		this.recipients = recipients;
	}	// setRecipients()


	@Override
	public String toString()
	{
		// Appends each recipient's short form after the base description, with no separator
		// between recipients.
		String recipientsString = "\nRecipients: ";
		for (Recipient recipient : recipients)
			recipientsString += recipient.toString();
		return super.toString() + recipientsString;
	}	// toString()


	//	Parcelable methods:
	//----------------------------------------------------------------------
	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		super.writeToParcel(p, flags);
		// Written after all the base fields, matching the read order in the Parcel constructor.
		Recipient[] oRecipients = recipients.toArray(new Recipient[0]);
		p.writeParcelableArray(oRecipients, 0);
	}	// writeToParcel()


	/**
	 * Rebuilds a sent batch through the Parcel constructor; the Recipient array inside it is read
	 * with Recipient's class loader.
	 */
	public static final Parcelable.Creator<SRTSentBatch> CREATOR =
		new Parcelable.Creator<SRTSentBatch>()
	{
		public SRTSentBatch createFromParcel(Parcel p)
		{
			return new SRTSentBatch(p);
		}	// createFromParcel()


		public SRTSentBatch[] newArray(int size)
		{
			return new SRTSentBatch[size];
		}	// newArray()

	};	// static CREATOR
	//----------------------------------------------------------------------
}	// class SRTSentBatch
