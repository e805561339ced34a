package com.lantanix.android.model;

import com.lantanix.android.mobcom.MobCom;

/**
 * HT Item that contains basic information like name, parentFolder, and basic information
 * like createdOn, updatedOn and revision.
 *
 */
public class HTItem
{
    protected String name;
    protected long parentFolderId;
    private long size;
    /**
     * -1 marks a value not yet filled from MobCom or a setter.
     */
    private long currentRevision = -1;
    protected long createdOn = -1;
    protected long updatedOn = -1;
    protected long lastSynced = -1;

    /**
     * Matches the parentID -1 that HTFolder treats as the workspace root.
     */
    public static long ROOT_PARENT_ID = -1;

    protected HTItem()
    {
    }

    protected HTItem(MobCom.Item mob)
    {
        this.name = mob.name;
        this.parentFolderId = mob.parentID;
        this.size = mob.size;
        this.currentRevision = mob.revision;
        this.createdOn = mob.createdOn;
        this.updatedOn = mob.updatedOn;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getParentFolderId()
    {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getCurrentRevision()
    {
        return currentRevision;
    }

    public void setCurrentRevision(long currentRevision)
    {
        this.currentRevision = currentRevision;
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(long createdOn)
    {
        this.createdOn = createdOn;
    }

    public long getUpdatedOn()
    {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn)
    {
        this.updatedOn = updatedOn;
    }

    public long getLastSynced()
    {
        return lastSynced;
    }

    public void setLastSynced(long lastSynced)
    {
        this.lastSynced = lastSynced;
    }

    /**
     * name must be non-null on this item. lastSynced is not compared.
     */
    public boolean isUnchanged(HTItem other)
    {
        return name.equals(other.name) &&
               parentFolderId == other.parentFolderId &&
               size == other.size &&
               currentRevision == other.currentRevision &&
               createdOn == other.createdOn &&
               updatedOn == other.updatedOn;
    }

    /**
     * Creates HTFolder from MobCom object. Includes children.
     *
     * @param mob
     * @return HTFolder
     */
    public static HTFolder fromMobCom(MobCom.Folder mob)
    {
        // Unlike the other overloads, this does not check for DELETED status and never returns
        // null.
        return new HTFolder(mob);
    }

    /**
     * Creates HTFolder from MobCom object.
     *
     * @param mob
     * @param doInflateChildren create the children too
     * @return HTFolder, or null if deleted
     */
    public static HTFolder fromMobCom(MobCom.Folder mob,
                                      boolean doInflateChildren)
    {
        return "DELETED".equals(mob.status) ? null : new HTFolder(mob, doInflateChildren);
    }

    /**
     * Creates HTFile from MobCom object.
     *
     * @param mob
     * @return HTFile, or null if deleted
     */
    public static HTFile fromMobCom(MobCom.File mob)
    {
        return "DELETED".equals(mob.status) ? null : new HTFile(mob);
    }

    /**
     * Creates HTFolder or HTFile from MobCom object.
     *
     * @param mob
     * @return HTItem, or null if deleted
     */
    public static HTItem fromMobCom(MobCom.Item mob)
    {
    	// The DELETED check comes before the type dispatch, so deleted folders and files both
    	// yield null.
    	if ("DELETED".equals(mob.status))
    	{
    		return null;
    	}
    	
    	if (mob instanceof MobCom.Folder)
    	{
    		return new HTFolder((MobCom.Folder) mob);
    	}
    	else if (mob instanceof MobCom.File)
        {
            return new HTFile((MobCom.File) mob);
        }

        // Any other item kind also yields null.
        return null;
    }
}
