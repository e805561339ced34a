/*
 * Adds the sender's email and name to the shared batch model and always reports its type as
 * RECEIVED. It can be built from either the received-batch type or the combined sent-or-received
 * type. When parceling, SRTBatch writes or reads the shared fields first, and the two sender
 * strings follow them.
 */
package com.lantanix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantanix.android.mobcom.MCSRTManager;

public class SRTReceivedBatch extends SRTBatch
{
	private String senderEmail;
	private String senderName;


	public SRTReceivedBatch()
	{
	}	// ctor()


	//	Parcel ctor:
	protected SRTReceivedBatch(Parcel p)
	{
		// The base fields must be read first, because writeToParcel appends the sender fields
		// after super.writeToParcel; email comes before name in both places.
		super(p);
		senderEmail = p.readString();
		senderName = p.readString();
	}	// ctor()


	public SRTReceivedBatch(MCSRTManager.ReceivedBatch receivedBatch)
	{
		super(receivedBatch);
		senderEmail = receivedBatch.senderEmail;
		senderName = receivedBatch.senderName;
	}	// ctor()


	/**
	 * Does the same copy as the ReceivedBatch constructor, for the combined sent-or-received batch
	 * type.
	 */
	public SRTReceivedBatch(MCSRTManager.SentOrReceivedBatch batch)
	{
		super(batch);
		senderEmail = batch.senderEmail;
		senderName = batch.senderName;
	}	// ctor()


	@Override
	public BatchType getType()
	{
		return BatchType.RECEIVED;
	}	// getType()


	//	senderEmail:
	//----------------------------------------------------------------------
	public String getSenderEmail()
	{
		return senderEmail;
	}	// getSenderEmail()

	public void setSenderEmail(String senderEmail)
	{
		this.senderEmail = senderEmail;
	}	// setSenderEmail()


	//	senderName:
	//----------------------------------------------------------------------
	public String getSenderName()
	{
		return senderName;
	}	// getSenderName()

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}	// setSenderName()
	//----------------------------------------------------------------------


	@Override
	public String toString()
	{
		return super.toString() + "SRTReceivedBatch [senderEmail=" + senderEmail
			+ ", senderName=" + senderName + "]";
	}	// toString()


	//	Parcelable methods:
	//----------------------------------------------------------------------
	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		super.writeToParcel(p, flags);
		p.writeString(senderEmail);
		p.writeString(senderName);
	}	// writeToParcel()


	/**
	 * Rebuilds a received batch through the Parcel constructor; SRTBatch is abstract and has no
	 * creator of its own.
	 */
	public static final Parcelable.Creator<SRTReceivedBatch> CREATOR =
		new Parcelable.Creator<SRTReceivedBatch>()
	{
		public SRTReceivedBatch createFromParcel(Parcel p)
		{
			return new SRTReceivedBatch(p);
		}	// createFromParcel()


		public SRTReceivedBatch[] newArray(int size)
		{
			return new SRTReceivedBatch[size];
		}	// newArray()

	};	// static CREATOR
	//----------------------------------------------------------------------
}	// class SRTReceivedBatch
