/*
 * Turns a MobCom.Folder into the folder model. The workspace root, whose parent is ROOT_PARENT_ID,
 * records the workspace id and gets folder id 0. Permissions are copied into a Permissions object,
 * and the share type is chosen from the owning workspace and the server's type string. Children
 * can be converted recursively through HTItem.fromMobCom. setPermissions derives canRename,
 * setParticipants drops duplicate emails, and updateToDb tells HTFolderDBHelper whether children
 * are loaded.
 */
package com.lantanix.android.model;

import com.lantanix.android.Common;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.mobcom.MobCom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * HT Folder that contains additional information like folder id, quota, permission, share types,
 * participants and children items. Children have to be items because a folder can contain
 * folders as well as files.
 *
 */
public class HTFolder extends HTItem
{
    private long folderId;
    private long storageQuota;
    private Permissions permissions;
    private ShareType shareType;
    private long lastUpdatedParticipantsTS;
    private List<SRTShare.Participant> participants;
    private List<HTItem> children;

    /**
     * A mutable static with folder id 0, the same id the MobCom constructor gives the workspace
     * root.
     */
    public static HTFolder ROOT_FOLDER = new HTFolder(0L);

    public static final String SHARE_TYPE_PRIVATE_STRING = "private";
    public static final String SHARE_TYPE_SHARED_STRING = "shared";

    protected HTFolder(MobCom.Folder mob,
                       boolean doInflateChildren)
    {
        super(mob);

        if (mob.parentID == ROOT_PARENT_ID)
        {
            // we are at the root of the workspace: remember the workspace id
            // and use folder id 0 for the root folder
            Common.setWorkspaceId(mob.itemID);
            folderId = 0L;
        }
        else
        {
            folderId = mob.itemID;
        }

        storageQuota = mob.storageQuota;

        Permissions permission = new Permissions();
        permission.canShare = mob.canBeShared;
        permission.canDelete = mob.deletable;
        permission.canWrite = mob.writeable;
        permission.requiresLogin = mob.requiresLogin;
        permission.cannotShareCode = mob.cannotShareCode;
        // This must run after folderId is assigned, because setPermissions makes canRename depend
        // on folderId being 0.
        setPermissions(permission);

        // check whether folder is in owned workspace
        boolean isOwnedWorkspace = true;
        // An owner id of zero or below counts as owned. With workspace 5, an ownedByWorkspace of 7
        // makes the folder SHARED_BY_OTHER_OWNER, while an ownedByWorkspace of 0 or 5 keeps it
        // owned.
        if (mob.ownedByWorkspace > 0 && mob.ownedByWorkspace != Common.getWorkspaceId())
        {
            isOwnedWorkspace = false;
        }

        // make sure that root folder is always by owned workspace
        if (folderId == 0L)
        {
            isOwnedWorkspace = true;
        }

        // set folder type
        if (!isOwnedWorkspace)
        {
            shareType = ShareType.SHARED_BY_OTHER_OWNER;
        }
        else
        {
            // The match is case-sensitive, so any other string for an owned folder, such as
            // "Shared", yields NONE.
            if (mob.type.equals(SHARE_TYPE_PRIVATE_STRING))
            {
                shareType = ShareType.PRIVATE;
            }
            else if (mob.type.equals(SHARE_TYPE_SHARED_STRING))
            {
                shareType = ShareType.OWNED_SHARED;
            }
            else
            {
                shareType = ShareType.NONE;
            }
        }

        // Without inflation children stays null. A deleted child comes back from HTItem.fromMobCom
        // as null and is still added to the list as a null entry.
        if ((doInflateChildren) && (mob.children != null))
        {
            children = new LinkedList<HTItem>();

            for (MobCom.Item child : mob.children)
            {
                children.add(HTItem.fromMobCom(child));
            }
        }
    }

    protected HTFolder(MobCom.Folder mob)
    {
        this(mob, true);
    }

    public HTFolder(long folderId)
    {
        this.folderId = folderId;
    }

    public void updateToDb()
    {
        // The flag is true only when children were inflated or set, so a folder built without
        // children passes false.
        HTFolderDBHelper.updateHTFolder(this, this.children != null);
        HTItemDBHelper.notifyUpdates();
    }

    public long getFolderId()
    {
        return folderId;
    }

    public long getStorageQuota()
    {
        return storageQuota;
    }
    public void setStorageQuota(long storageQuota)
    {
        this.storageQuota = storageQuota;
    }

    public Permissions getPermissions()
    {
        return permissions;
    }
    public void setPermissions(Permissions permissions)
    {
        this.permissions = permissions;

        // The root folder (id 0) can never be renamed; any other folder gets rename from canWrite.
        // The passed object is kept and changed in place, so the caller's instance sees the new
        // canRename.
        if (folderId == 0L || !this.permissions.canWrite)
        {
            this.permissions.canRename = false;
        }
        else
        {
            this.permissions.canRename = true;
        }
    }

    public ShareType getShareType()
    {
        return shareType;
    }
    public void setShareType(ShareType shareType)
    {
        this.shareType = shareType;
    }

    public long getLastUpdatedParticipantsTS()
    {
        return lastUpdatedParticipantsTS;
    }
    public void setLastUpdatedParticipantsTS(long lastUpdatedParticipantsTS)
    {
        this.lastUpdatedParticipantsTS = lastUpdatedParticipantsTS;
    }

    public List<SRTShare.Participant> getParticipants()
    {
        return participants;
    }
    public void setParticipants(List<SRTShare.Participant> rawParticipants)
    {
        // keep one participant per email address, ignoring case
        Set<SRTShare.Participant> uniqueEmailParticipants = new TreeSet<SRTShare.Participant>(new Comparator<SRTShare.Participant>()
        {
            @Override
            public int compare(SRTShare.Participant object1, SRTShare.Participant object2)
            {
                return object1.getEmail().compareToIgnoreCase(object2.getEmail());
            }
        });

        for (SRTShare.Participant eachParticipant : rawParticipants)
        {
            uniqueEmailParticipants.add(eachParticipant);
        }

        // The new ArrayList does not share rawParticipants, and it is ordered by email ignoring
        // case, not by input order.
        this.participants = new ArrayList<SRTShare.Participant>(uniqueEmailParticipants);
    }

    public List<HTItem> getChildren()
    {
        return children;
    }
    public void setChildren(List<HTItem> children)
    {
        this.children = children;
    }

    @Override
    public boolean isUnchanged(HTItem other)
    {
        boolean result = false;

        if (super.isUnchanged(other) && other instanceof HTFolder)
        {
            HTFolder otherFolder = (HTFolder) other;

            // Share type, participants, their timestamp and children are not compared, so changes
            // only there still count as unchanged.
            if (folderId == otherFolder.folderId &&
                storageQuota == otherFolder.storageQuota &&
                (permissions == null ?
                    otherFolder.permissions == null :
                    permissions.equals(otherFolder.permissions))
               )
            {
                result = true;
            }
        }

        return result;
    }

    public static class Permissions
    {
        public static final int CANT_SHARE_CODE_FILE_SIZE = 16173;

        public boolean canShare;
        /**
         * Zero by default; the MobCom constructor copies the server's cannotShareCode into it.
         */
        public int cannotShareCode = 0;
        public boolean canDelete;
        public boolean canWrite;
        public boolean requiresLogin;
        public boolean canRename;

        @Override
        public boolean equals(Object other)
        {
            boolean result = false;

            if (other instanceof Permissions)
            {
                Permissions otherPerm = (Permissions) other;

                // All six fields count, including the derived canRename, so two folders with the
                // same server flags differ when only one of them is the root.
                if (this.canShare == otherPerm.canShare &&
                    this.cannotShareCode == otherPerm.cannotShareCode &&
                    this.canDelete == otherPerm.canDelete &&
                    this.canWrite == otherPerm.canWrite &&
                    this.requiresLogin == otherPerm.requiresLogin &&
                    this.canRename == otherPerm.canRename)
                {
                    result = true;
                }
            }

            return result;
        }

        public boolean cantShareCauseIsPaywall()
        {
            return (cannotShareCode == CANT_SHARE_CODE_FILE_SIZE);
        }

        @Override
        public String toString()
        {
            // cannotShareCode is not part of this text.
            return "{ canShare=" + canShare +
                    "; canDelete=" + canDelete +
                    "; canWrite=" + canWrite +
                    "; requiresLogin=" + requiresLogin +
                    "; canRename=" + canRename +
                    " }";
        }
    }

    public enum ShareType
    {
        /**
         * NONE is used for owned folders whose type string is neither "private" nor "shared".
         */
        PRIVATE, OWNED_SHARED, SHARED_BY_OTHER_OWNER, NONE
    }
}
