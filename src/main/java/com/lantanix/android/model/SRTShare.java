/*
 * Models a shared-folder tracker event that is built from MCSRTManager share records and stored
 * through SRTShareDBHelper. fromMobCom maps the share type to a Direction, parses the folder ID,
 * builds the sharer as a User and converts each participant. mergeToDB converts each incoming
 * share, writes it with updateToDb, and fires one TrackerEventDBHelper notification if any write
 * affected rows. Permission pairs a numeric id with a display-string resource. Participant adds
 * share and accept timestamps, acceptance, a message, a permission and an optional database row id
 * to a User.
 */
package com.lantanix.android.model;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.db.SRTShareDBHelper;
import com.lantanix.android.db.TrackerEventDBHelper;
import com.lantanix.android.mobcom.MCSRTManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A shared folder event shown on the tracker
 */
public class SRTShare implements TrackerEvent {
	/**
	 * The display name is looked up from the application context on each getName call rather than
	 * stored, so the context must be available when it is called.
	 */
	public enum Permission {
		READ_ONLY(0,R.string.share_view_only),
		READ_AND_EDIT(1,R.string.share_view_edit);

		private final int nameID;
		private final int id;
		private Permission(int id, int nameID){
			this.nameID = nameID;
			this.id = id;
		}
		public String getName() {
			return HTApplication.getAppContext().getString(nameID);
		}
		public int getID() {
			return id;
		}
	}
	public static class Participant extends User {
		private long shareTS;
		private long acceptTS;
		private boolean accepted = false;
		private String message;
		private Permission permission;
		/**
		 * Boxed Long so it can be null; fromMobCom never sets it, so converted participants carry
		 * no row id until setDbRowid is called.
		 */
		private Long dbRowid;
		public Participant(String email, String name, String id) {
			super(email, name, id);
		}

		public static Participant fromMobCom(MCSRTManager.Participant mcPart) {
			Participant newPart = new Participant(mcPart.email,mcPart.name,mcPart.id);
			newPart.shareTS = mcPart.shareTS;
			newPart.acceptTS = mcPart.acceptTS;
			newPart.accepted = mcPart.accepted;
			newPart.message = mcPart.message;
			// MobCom only carries a readOnly flag, so true maps to READ_ONLY and false maps to
			// READ_AND_EDIT.
			newPart.permission = mcPart.readOnly ? Permission.READ_ONLY : Permission.READ_AND_EDIT;
			return newPart;
		}

		public long getShareTS() {
			return shareTS;
		}
		public void setShareTS(long shareTS) {
			this.shareTS = shareTS;
		}
		public long getAcceptTS() {
			return acceptTS;
		}
		public void setAcceptTS(long acceptTS) {
			this.acceptTS = acceptTS;
		}
		public boolean getAccepted() {
			return accepted;
		}
		public void setAccepted(boolean accepted) {
			this.accepted = accepted;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		/**
		 * A participant whose permission was never set reports false here, because null is not
		 * READ_ONLY.
		 */
		public boolean getReadOnly() {
			return permission == Permission.READ_ONLY;
		}
		public void setReadOnly(boolean readOnly) {
			this.permission = readOnly ? Permission.READ_ONLY : Permission.READ_AND_EDIT;
		}
		public Permission getPermission() {return permission;}
		public void setSharePermission(Permission permission) {
			this.permission = permission;
		}
		public Long getDbRowid() {
			return dbRowid;
		}
		public void setDbRowid(Long dbRowid) {
			this.dbRowid = dbRowid;
		}
	}
	private long timestamp;
	private long folderID;
	private String workspaceID;
	private String folderName;
	private User sharer;
	private List<Participant> participants;
	private TrackerEvent.Direction direction;

	public SRTShare(TrackerEvent.Direction direction) {
		this.direction = direction;
	}

	// Public getters and setters
	@Override
	public TrackerEvent.Direction getDirection() {
		return direction;
	}
	@Override
	public long getTime() {
		return this.timestamp;
	}
	public void setTime(long time) {
		this.timestamp = time;
	}
	public long getFolderID() {
		return this.folderID;
	}
	public void setFolderID(long folderID) {
		this.folderID = folderID;
	}
	public String getFolderIDString() {
		return Long.toString(this.folderID);
	}
	public void setFolderIDString(String folderIDString) {
		// -1 when the string is missing or not a number
		try {
			this.folderID = Long.parseLong(folderIDString);
		} catch (NumberFormatException e) {
			this.folderID = -1l;
		}
	}
	public String getWorkspaceID() {
		return this.workspaceID;
	}
	public void setWorkspaceID(String workspaceID) {
		this.workspaceID = workspaceID;
	}
	public String getFolderName() {
		return this.folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public User getSharer() {
		return this.sharer;
	}
	public void setSharer(User sharer) {
		this.sharer = sharer;
	}
	public List<Participant> getParticipants() {
		return this.participants;
	}
	/**
	 * Linear, case-sensitive match on email that returns the first hit or null; participants must
	 * have been set first, because the loop does not guard against a null list.
	 */
	public Participant getParticipant(String username) {
		for (Participant participant : this.participants) {
			if(participant.getEmail().equals(username))
				return participant;
		}
		return null;
	}
	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}

	/**
	 * Updates this object to the database
	 */
	public boolean updateToDb() {
		// Returns true only when the helper reports at least one affected row, so mergeToDB can
		// count real changes.
		return SRTShareDBHelper.updateSRTShare(this) > 0;
	}

	// MobCom conversions
	public static SRTShare fromMobCom(MCSRTManager.Share mcShare) {
		// Any share type other than IN is treated as OUT.
		SRTShare newShare = new SRTShare(
				(mcShare.type == MCSRTManager.ShareType.IN ?
						Direction.IN :
						Direction.OUT));
		newShare.timestamp = mcShare.timestamp;
		// Goes through the setter so that a non-numeric or null folder ID is stored as -1 instead
		// of throwing.
		newShare.setFolderIDString(mcShare.folderID);
		newShare.folderName = mcShare.folderName;
		// workspaceID is not part of the MobCom share, so converted shares leave it null.
		newShare.sharer = new User(mcShare.sharerEmail,mcShare.sharerName,mcShare.sharerUserID);
		newShare.participants = new ArrayList<Participant>(mcShare.participants.size());
		for(MCSRTManager.Participant mcPart : mcShare.participants) {
			newShare.participants.add(Participant.fromMobCom(mcPart));
		}

		return newShare;
	}
	/**
	 * The notification is sent once after the loop, not once per row. For example, three shares of
	 * which one updates give a single notify call and a result of true. An empty list gives no
	 * notify call and false.
	 */
	public static boolean mergeToDB(List<MCSRTManager.Share> mobList) {
		int numRowsAffected = 0;
		for(MCSRTManager.Share mob : mobList) {
			boolean updated = SRTShare.fromMobCom(mob).updateToDb();
			if(updated) numRowsAffected++;
		}
		if(numRowsAffected > 0)
			TrackerEventDBHelper.notifyUpdates();
		return numRowsAffected > 0;
	}
}
