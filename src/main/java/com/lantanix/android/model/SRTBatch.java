/*
 * Models a batch of files, either received or sent, that is built from MCSRTManager batch objects,
 * stored through SRTBatchDBHelper and passed between Android components as a Parcelable. The
 * static fromMobCom factories pick the concrete subclass from the source type. mergeToDB runs each
 * converted batch through updateToDb, then notifies TrackerEventDBHelper once if any update
 * succeeded. Expiration comes from second-based timestamps and from the per-file download limits
 * held in the nested File class. Parceling writes the shared fields in a fixed order that the
 * Parcel constructor reads back in the same order, and subclasses append their own fields after
 * the base ones.
 */
package com.lantanix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.db.SRTBatchDBHelper;
import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Concrete subclasses supply getType and their own CREATOR; this class holds all shared state and
 * the base parcel layout.
 */
public abstract class SRTBatch
									implements TrackerEvent, Parcelable
{
	/**
	 * Direction of a batch as seen from this device, with conversions to MCSRTManager.BatchType
	 * and to Direction; SENT and OUT are the fallback branches in every switch.
	 */
	public enum BatchType
	{
		RECEIVED,
		SENT;

		public MCSRTManager.BatchType toMobCom()
		{
			MCSRTManager.BatchType bt = MCSRTManager.BatchType.SENT;
			switch (this)
			{
				case RECEIVED:
					bt = MCSRTManager.BatchType.RECEIVED;
					break;

				case SENT:
				default:
					bt = MCSRTManager.BatchType.SENT;
					break;
			}
			return bt;
		}

		/**
		 * IN gives RECEIVED; OUT and any other Direction constant give SENT.
		 */
		public static BatchType fromDirection(Direction dxn)
		{
			BatchType bt = SENT;
			switch (dxn)
			{
				case IN:
					bt = RECEIVED;
					break;

				case OUT:
				default:
					bt = SENT;
					break;
			}
			return bt;
		}	// fromDirection()

		public Direction getDirection()
		{
			Direction dxn = Direction.OUT;
			switch (this)
			{
				case RECEIVED:
					dxn = Direction.IN;
					break;

				case SENT:
				default:
					dxn = Direction.OUT;
					break;
			}
			return dxn;
		}	// getDirection()
	}	// enum BatchType


	public enum BatchStatus
	{
		OK,
		DELETED,
		UNKNOWN;

		/**
		 * OK and DELETED map across by name; any other MCSRTManager status falls through the
		 * switch and stays UNKNOWN.
		 */
		public static BatchStatus fromMobCom(MCSRTManager.BatchStatus mobComStatus)
		{
			BatchStatus status = UNKNOWN;
			switch (mobComStatus)
			{
				case OK:
					status = OK;
					break;

				case DELETED:
					status = DELETED;
					break;
			}
			return status;
		}	// fromMobCom()
	}	// enum BatchStatus


	public enum StringStyle
	{
		OK,
		WARNING;

		/**
		 * Only OK maps to OK; every other MCSRTManager style becomes WARNING.
		 */
		public static StringStyle fromMobCom(MCSRTManager.StringStyle mc)
		{
			StringStyle ss = WARNING;
			switch (mc)
			{
				case OK:
					ss = OK;
					break;

				case WARNING:
				default:
					ss = WARNING;
					break;

			}
			return ss;
		}
	}	// enum StringStyle


	private String downloadLink;
	private String id;
	private boolean okToDisplayDownloadData;
	private boolean requiresPassword;
	private boolean passwordOnceVerified;
	/**
	 * Held in seconds, not milliseconds: getCreationTimeInMillis multiplies by 1000, and getTime
	 * hands out this raw value.
	 */
	private long creationTime;
	/**
	 * Also in seconds; a value of zero or less means isExpired never expires the batch by time.
	 */
	private long expirationTime;
	/**
	 * Must be non-null for the methods that iterate or size it; the default constructor leaves it
	 * null until setBatchFiles is called.
	 */
	private List<File> batchFiles;
	private String subject;
	private String message;
	private String name;
	private BatchStatus status;

	private boolean canForward;
	private String cannotForwardReason;

	private boolean showTrackDownloadsPromo;
	private StringStyle downloadStringStyle;
	private int downloadCount;


	//	default ctor:
	public SRTBatch()
	{
	}	// ctor()


	//	Parcel ctor:
	protected SRTBatch(Parcel p)
	{
		//	get the boolean flag array from the parcel:
		boolean[] bools = new boolean[5];
		// The five booleans are read as one array in exactly the order writeToParcel packs them;
		// changing either side alone shifts every later field.
		p.readBooleanArray(bools);
		canForward = bools[0];
		okToDisplayDownloadData = bools[1];
		requiresPassword = bools[2];
		passwordOnceVerified = bools[3];
		showTrackDownloadsPromo = bools[4];

		//	strings:
		cannotForwardReason = p.readString();

		//	basic types:
		creationTime = p.readLong();
		downloadLink = p.readString();
		// The int is an enum ordinal written by writeToParcel; for example, WARNING goes out as 1
		// and comes back as values()[1], so reordering the constants changes what a number means.
		downloadStringStyle = StringStyle.values()[p.readInt()];
		downloadCount = p.readInt();
		expirationTime = p.readLong();
		id = p.readString();
		message = p.readString();
		name = p.readString();
		status = BatchStatus.values()[p.readInt()];
		subject = p.readString();

		//	list:
		batchFiles = getSRTBatchFiles(p);
	}	// ctor(Parcel)


	/**
	 * Copies the shared fields from an MCSRTManager batch; okToDisplayDownloadData is forced true
	 * and passwordOnceVerified keeps its default false, because neither is taken from the source.
	 */
	protected SRTBatch(MCSRTManager.Batch mobComBatch)
	{
		this.id = mobComBatch.id;
		this.status = BatchStatus.fromMobCom(mobComBatch.status);
		this.creationTime = mobComBatch.creationTS;
		this.expirationTime = mobComBatch.expirationTS;
		this.okToDisplayDownloadData = true;
		this.requiresPassword = mobComBatch.requiresPassword;
		this.downloadLink = mobComBatch.downloadLink;

		// Each MCSRTManager.File is wrapped in a new File, in source order, in a list presized to
		// the source count.
		this.batchFiles = new ArrayList<File>(mobComBatch.files.size());
		for (MCSRTManager.File mcFile : mobComBatch.files)
			this.batchFiles.add(new File(mcFile));

		this.subject = mobComBatch.subject;
		this.message = mobComBatch.message;
		this.name = mobComBatch.name;
		this.showTrackDownloadsPromo = mobComBatch.showTrackDownloadsPromo;

		// Goes through StringStyle.fromMobCom, so any style other than OK is stored as WARNING.
		this.downloadStringStyle = StringStyle.fromMobCom(mobComBatch.downloadStringStyle);

		this.downloadCount = mobComBatch.downloadCount;
		this.canForward = mobComBatch.canForward;
		this.cannotForwardReason = mobComBatch.cannotForwardReason;
	}	// ctor(MobCom Batch)


	public abstract BatchType getType();


	public boolean updateToDb()
	{
		// Reports success only when updateSRTBatch returns a positive number; zero or a negative
		// value gives false.
		return SRTBatchDBHelper.updateSRTBatch(this) > 0;
	}	// updateToDb()


	@Override
	public Direction getDirection()
	{
		// Delegates to the subclass type, so a received batch reports IN and a sent batch reports
		// OUT.
		return getType().getDirection();
	}	// getDirection()


	@Override
	public long getTime()
	{
		return creationTime;
	}	// getTime()


	public long getCreationTimeInMillis()
	{
		// Converts seconds to milliseconds; for example, 1500 s gives 1,500,000 ms.
		return TimeUnit.MILLISECONDS.convert(creationTime, TimeUnit.SECONDS);
	}	// getCreationTimeInMillis()


	//	id:
	//----------------------------------------------------------------------
	public void setId(String id)
	{
		this.id = id;
	}	// setId()

	public String getId()
	{
		return id;
	}	// getId()
	//----------------------------------------------------------------------


	//	status:
	//----------------------------------------------------------------------
	public void setStatus(BatchStatus status)
	{
		this.status = status;
	}	// setStatus()

	public BatchStatus getStatus()
	{
		return status;
	}	// getStatus()

	public boolean isDeleted()
	{
		return status == BatchStatus.DELETED;
	}	// isDeleted()
	//----------------------------------------------------------------------


	//	creationTime:
	//----------------------------------------------------------------------
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}	// setCreationTime()

	public long getCreationTime()
	{
		return creationTime;
	}	// getCreationTime()


	//	expirationTime:
	//----------------------------------------------------------------------
	public void setExpirationTime(long expirationTime)
	{
		this.expirationTime = expirationTime;
	}	// setExpirationTime()

	public long getExpirationTime()
	{
		return expirationTime;
	}	// getExpirationTime()


	//	okToDisplayDownloadData:
	//----------------------------------------------------------------------
	//	Tells whether it is OK to display download data.
	public void setOkToDisplayDownloadData(boolean okToDisplayDownloadData)
	{
		this.okToDisplayDownloadData = okToDisplayDownloadData;
	}	// setOkToDisplayDownloadData()

	public boolean isOkToDisplayDownloadData()
	{
		return okToDisplayDownloadData;
	}	// isOkToDisplayDownloadData()


	//	requiresPassword:
	//----------------------------------------------------------------------
	public void setRequiresPassword(boolean requiresPassword)
	{
		this.requiresPassword = requiresPassword;
	}	// setRequiresPassword()

	public boolean requiresPassword()
	{
		return requiresPassword;
	}	// requiresPassword()


	//	passwordOnceVerified:
	//----------------------------------------------------------------------
	public void setPasswordOnceVerified(boolean passwordOnceVerified)
	{
		this.passwordOnceVerified = passwordOnceVerified;
	}	// setPasswordOnceVerified()

	public boolean passwordOnceVerified()
	{
		return passwordOnceVerified;
	}	// passwordOnceVerified()


	//	downloadLink:
	//----------------------------------------------------------------------
	public void setDownloadLink(String downloadLink)
	{
		this.downloadLink = downloadLink;
	}	// setDownloadLink()

	public String getDownloadLink()
	{
		return downloadLink;
	}	// getDownloadLink()


	//	files:
	//----------------------------------------------------------------------
	public List<File> getBatchFiles()
	{
		return batchFiles;
	}	// getBatchFiles()

	public void setBatchFiles(List<File> batchFiles)
	{
		this.batchFiles = batchFiles;
	}	// setBatchFiles()

	public boolean isMultiFile()
	{
		// True only for two or more files; zero or one file gives false.
		return batchFiles.size() > 1;
	}	// isMultiFile()


	//	subject:
	//----------------------------------------------------------------------
	public String getSubject()
	{
		return subject;
	}	// getSubject()

	public void setSubject(String subject)
	{
		this.subject = subject;
	}	// setSubject()


	//	message:
	//----------------------------------------------------------------------
	public String getMessage()
	{
		return message;
	}	// getMessage()

	public void setMessage(String message)
	{
		this.message = message;
	}	// setMessage()


	//	name:
	//----------------------------------------------------------------------
	public String getName()
	{
		return name;
	}	// getName()

	public void setName(String name)
	{
		this.name = name;
	}	// setName()


	//	showTrackDownloadsPromo:
	//----------------------------------------------------------------------
	public void setShowTrackDownloadsPromo(boolean showTrackDownloadsPromo)
	{
		this.showTrackDownloadsPromo = showTrackDownloadsPromo;
	}	// setShowTrackDownloadsPromo()

	public boolean shouldShowTrackDownloadsPromo()
	{
		return this.showTrackDownloadsPromo;
	}	// shouldShowTrackDownloadsPromo()


	//	downloadStringStyle:
	//----------------------------------------------------------------------
	public StringStyle getDownloadStringStyle()
	{
		return downloadStringStyle;
	}	// getDownloadStringStyle()

	public void setDownloadStringStyle(StringStyle downloadStringStyle)
	{
		this.downloadStringStyle = downloadStringStyle;
	}	// setDownloadStringStyle()


	//	downloadCount:
	//----------------------------------------------------------------------
	public int getDownloadCount()
	{
		return downloadCount;
	}	// getDownloadCount()

	public void setDownloadCount(int downloadCount)
	{
		this.downloadCount = downloadCount;
	}	// setDownloadCount()


	//	canForward, cannotForwardReason:
	//----------------------------------------------------------------------
	public boolean canForward()
	{
		return canForward;
	}	// canForward()

	public void setCanForward(boolean canForward)
	{
		this.canForward = canForward;
	}	// setCanForward()

	public String getCannotForwardReason()
	{
		return cannotForwardReason;
	}	// getCannotForwardReason()

	public void setCannotForwardReason(String cannotForwardReason)
	{
		this.cannotForwardReason = cannotForwardReason;
	}	// setCannotForwardReason()

	public String getExpirationText()
	{
		// When every file has used up its download limit, the localized expired string is
		// returned; otherwise Util builds the text from the expiration time, the creation time and
		// the file count.
		return isExpiredByDownloads() ?
			HTApplication.getAppContext().getResources().getString(R.string.expired) :
			Util.createFileExpirationText(
				expirationTime,
				creationTime,
				batchFiles.size());
	}	// getExpirationText()

	public boolean isExpired()
	{
		// The millisecond clock is divided by 1000 to match the seconds in expirationTime; for
		// example, an expirationTime of 1000 against a clock of 1,000,500 ms gives 1000, which is
		// not less, so the batch is not expired by time.
		boolean expired = (expirationTime > 0)
			&& (expirationTime < (System.currentTimeMillis() / 1000));
		return expired || isExpiredByDownloads();
	}	// isExpired()


	//	Determine expiration by checking whether every file
	//	has a download limit and has reached it.
	public boolean isExpiredByDownloads()
	{
		// Starts true, so the loop only has to find one file that can still be downloaded; an
		// empty file list skips the loop and counts as expired.
		boolean expired = true;
		for (SRTBatch.File file : batchFiles)
		{
			// A limit of -1 means unlimited; otherwise a file keeps the batch live while its count
			// is below the limit, so 2 of 3 returns false and 3 of 3 does not.
			if ((file.getDownloadsAllowed() == -1) ||
				(file.getDownloadCount() < file.getDownloadsAllowed()))
			{
				return false;
			}
		}
		return expired;
	}	// isExpiredByDownloads()

	public boolean shouldDisplayExpirationWarning()
	{
		// Warns when the batch is already expired, or when Util.daysTillExpired returns zero or
		// more for the stored timestamps.
		return isExpired()
			|| (Util.daysTillExpired(expirationTime, creationTime) >= 0);
	}	// shouldDisplayExpirationWarning()


	@Override
	public String toString()
	{
		return "SRTBatch [id=" + id + ", type=" + getType()
			+ ", creationTime=" + creationTime
			+ ", expirationTime=" + expirationTime
			+ ", okToDisplayDownloadData=" + okToDisplayDownloadData
			+ ", requiresPassword=" + requiresPassword
			+ ", passwordOnceVerified=" + passwordOnceVerified
			+ ", downloadLink=" + downloadLink
			+ ", batchFiles=" + batchFiles
			+ ", subject=" + subject + ", message=" + message
			+ ", name=" + name + ", canForward=" + canForward
			+ ", cannotForwardReason=" + cannotForwardReason + "]";
	}	// toString()


	@Override
	public int hashCode()
	{
		// Hashes only the id, which keeps it consistent with equals; a null id throws
		// NullPointerException here.
		return getId().hashCode() * 13;
	}	// hashCode()


	@Override
	public boolean equals(Object o)
	{
		boolean e = false;
		// Compares ids alone, so a sent batch and a received batch that share an id are equal; any
		// non-SRTBatch, including null, gives false.
		if (o instanceof SRTBatch)
		{
			SRTBatch obj = (SRTBatch)o;
			e = getId().equals(obj.getId());
		}
		return e;
	}	// equals()


	//	static factory methods:
	//----------------------------------------------------------------------
	public static SRTBatch fromMobCom(MCSRTManager.SentBatch sentBatch)
	{
		return new SRTSentBatch(sentBatch);
	}	// factory SentBatch


	public static SRTBatch fromMobCom(MCSRTManager.ReceivedBatch receivedBatch)
	{
		return new SRTReceivedBatch(receivedBatch);
	}	// factory ReceivedBatch


	/**
	 * Picks the subclass from the runtime type of the argument; a batch that is neither a
	 * SentBatch nor a ReceivedBatch yields null.
	 */
	public static SRTBatch fromMobCom(MCSRTManager.Batch batch)
	{
		SRTBatch b = null;
		if (batch instanceof MCSRTManager.SentBatch)
		{
			b = new SRTSentBatch((MCSRTManager.SentBatch)batch);
		}
		else if (batch instanceof MCSRTManager.ReceivedBatch)
		{
			b = new SRTReceivedBatch((MCSRTManager.ReceivedBatch)batch);
		}
		return b;
	}	// fromMobCom()


	/**
	 * Converts and writes each batch in list order and counts the updates that report success. It
	 * fires a single notifyUpdates only when at least one succeeded, and returns whether that
	 * happened, so an empty list returns false without notifying.
	 */
	public static boolean mergeToDB(List<MCSRTManager.Batch> mobBatches)
	{
		int result = 0;
		for (MCSRTManager.Batch batch : mobBatches)
		{
			boolean boolResult = SRTBatch.fromMobCom(batch).updateToDb();
			if (boolResult)
			{
				++result;
			}
		}	// for each batch
		if (result > 0)
		{
			TrackerEventDBHelper.notifyUpdates();
		}
		return (result > 0);
	}	// mergeToDB()
	//----------------------------------------------------------------------


	//	Parcelable methods:
	//----------------------------------------------------------------------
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
			canForward,
			okToDisplayDownloadData,
			requiresPassword,
			passwordOnceVerified,
			showTrackDownloadsPromo,
		};
		// Packed as one array in the same order the Parcel constructor unpacks it; all five
		// positions must stay aligned on both sides.
		p.writeBooleanArray(bools);

		//	strings:
		p.writeString(cannotForwardReason);

		//	basic types:
		p.writeLong(creationTime);
		p.writeString(downloadLink);
		// Enum ordinals are written here, so downloadStringStyle and status must be non-null when
		// the batch is parceled.
		p.writeInt(downloadStringStyle.ordinal());
		p.writeInt(downloadCount);
		p.writeLong(expirationTime);
		p.writeString(id);
		p.writeString(message);
		p.writeString(name);
		p.writeInt(status.ordinal());
		p.writeString(subject);

		//	list:
		File[] iFiles = batchFiles.toArray(new File[0]);
		// Written last, so the fields that subclasses append after super.writeToParcel come after
		// the file array; each File writes itself through its own writeToParcel.
		p.writeParcelableArray(iFiles, 0);
	}	// writeToParcel()


	/**
	 * Reads the array written at the end of writeToParcel, using File's class loader so that
	 * File.CREATOR can be found.
	 */
	protected List<File> getSRTBatchFiles(Parcel p)
	{
		//	The parcel returns a Parcelable[], so the elements
		//	are copied into a File[].
		Object[] oFiles = p.readParcelableArray(File.class.getClassLoader());
		File[] iFiles = new File[oFiles.length];
		// arraycopy checks each element's type as it copies, and Arrays.asList returns a
		// fixed-size list, so adding to or removing from the result throws.
		System.arraycopy(oFiles, 0, iFiles, 0, oFiles.length);
		return Arrays.asList(iFiles);
	}	// getSRTBatchFiles()
	//----------------------------------------------------------------------



	public static class File
										implements Parcelable
	{
		private String id;
		private String name;
		private String sizeString;
		private int downloadCount;
		/**
		 * A value of -1 means no download limit, as isExpiredByDownloads reads it.
		 */
		private int downloadsAllowed;
		private boolean downloaded;
		private boolean canView;
		/**
		 * Null when the file has no known database row; parceling stores null as -1.
		 */
		private Long dbRowid;


		public File()
		{
		}	// ctor()


		//	Parcelable producing ctor:
		protected File(Parcel p)
		{
			//	booleans:
			boolean[] bools = new boolean[2];
			// Two booleans, canView then downloaded, in the order writeToParcel packs them.
			p.readBooleanArray(bools);
			canView = bools[0];
			downloaded = bools[1];

			//	basic types:
			downloadCount = p.readInt();
			downloadsAllowed = p.readInt();
			dbRowid = p.readLong();
			// -1 is the marker writeToParcel uses for a missing row id, so it turns back into null
			// here; a stored row id of -1 would also come back as null.
			dbRowid = (dbRowid == -1) ? null : dbRowid;
			id = p.readString();
			name = p.readString();
			sizeString = p.readString();
		}	// ctor()


		/**
		 * Copies the MCSRTManager file's fields; dbRowid stays null until setDbRowid is called.
		 */
		public File(MCSRTManager.File srtFile)
		{
			this.id = srtFile.id;
			this.name = srtFile.name;
			this.sizeString = srtFile.sizeString;
			this.downloadCount = srtFile.downloadCount;
			this.downloadsAllowed = srtFile.downloadsAllowed;
			this.downloaded = srtFile.downloaded;
			this.canView = srtFile.canView;
		}	// ctor()


		//	id:
		//----------------------------------------------------------------------
		public String getId()
		{
			return id;
		}	// getId()

		public void setId(String id)
		{
			this.id = id;
		}	// setId()


		//	name:
		//----------------------------------------------------------------------
		public String getName()
		{
			return name;
		}	// getName()

		public void setName(String name)
		{
			this.name = name;
		}	// setName()


		//	sizeString:
		//----------------------------------------------------------------------
		public String getSizeString()
		{
			return sizeString;
		}	// getSizeString()

		public void setSizeString(String sizeString)
		{
			this.sizeString = sizeString;
		}	// setSizeString()


		//	downloadCount:
		//----------------------------------------------------------------------
		public int getDownloadCount()
		{
			return downloadCount;
		}	// getDownloadCount()

		public void setDownloadCount(int downloadCount)
		{
			this.downloadCount = downloadCount;
		}	// setDownloadCount()


		//	downloadsAllowed:
		//----------------------------------------------------------------------
		public int getDownloadsAllowed()
		{
			return downloadsAllowed;
		}	// getDownloadsAllowed()

		public void setDownloadsAllowed(int downloadsAllowed)
		{
			this.downloadsAllowed = downloadsAllowed;
		}	// setDownloadsAllowed()


		//	downloaded:
		//----------------------------------------------------------------------
		public boolean isDownloaded()
		{
			return downloaded;
		}	// isDownloaded()

		public void setDownloaded(boolean downloaded)
		{
			this.downloaded = downloaded;
		}	// setDownloaded()


		//	canView:
		//----------------------------------------------------------------------
		public boolean canView()
		{
			return canView;
		}	// canView()

		public void setCanView(boolean canView)
		{
			this.canView = canView;
		}	// setCanView()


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
			return "File [id=" + id + ", name=" + name + ", sizeString="
				+ sizeString + ", downloadCount=" + downloadCount
				+ ", downloadsAllowed=" + downloadsAllowed + ", downloaded="
				+ downloaded + ", canView=" + canView + ", dbRowid=" + dbRowid
				+ "]";
		}


		//	Parcelable methods:
		//----------------------------------------------------------------------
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
				canView,
				downloaded,
			};
			p.writeBooleanArray(bools);

			//	basic types:
			p.writeInt(downloadCount);
			p.writeInt(downloadsAllowed);
			// A null row id is written as -1 because writeLong takes a primitive long.
			p.writeLong((dbRowid == null) ? -1 : dbRowid);
			p.writeString(id);
			p.writeString(name);
			p.writeString(sizeString);
		}	// writeToParcel()


		/**
		 * Rebuilds a File through the Parcel constructor; readParcelableArray in getSRTBatchFiles
		 * relies on it.
		 */
		public static final Parcelable.Creator<File> CREATOR =
			new Parcelable.Creator<File>()
		{
			public File createFromParcel(Parcel p)
			{
				return new File(p);
			}	// createFromParcel()


			public File[] newArray(int size)
			{
				return new File[size];
			}	// newArray()
		};	// static CREATOR
		//----------------------------------------------------------------------
	}	// class File
}	// class SRTBatch
