/*
 * Extends the base item with a file id, a physical file id, an extension, a downloaded revision,
 * an e-sign flag and a linked uploading entry. A MobCom.File fills the ids and derives the
 * extension from the name, while setters fill the rest. updateToDb writes the object through
 * HTFileDBHelper and then calls the item helper's notification. isUnchanged adds checks on the
 * file id and the physical id to the base comparison.
 */
package com.lantanix.android.model;

import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.mobcom.MobCom;

/**
 * HT File that contains additional information like extension, file id, physical file id
 *
 */
public class HTFile extends HTItem
{
    /**
     * -1 marks an id or revision that is not yet known; both the long and the MobCom constructors
     * overwrite fileId.
     */
    private long fileId = -1;
    private long downloadedRevision = -1;
    private String extension;
    private String physicalFileId;
    private boolean canEsign;
    private HTUploadingFile uploadingFile;

    protected HTFile()
    {
    }

    public HTFile(long fileId)
    {
        this.fileId = fileId;
    }

    protected HTFile(MobCom.File mob)
    {
        super(mob);

        // super(mob) has already copied the name, so the extension can be derived from it here.
        extension = generateFileExtension(name);
        fileId = mob.itemID;
        physicalFileId = mob.fileID;
    }

    public void updateToDb()
    {
        HTFileDBHelper.updateHTFile(this);
        HTItemDBHelper.notifyUpdates();
    }

    public String getExtension()
    {
        if (extension == null)
        {
            // Derived lazily and cached, but a null result, from a missing name or no usable dot,
            // is recomputed on every call.
            extension = name == null ? null : generateFileExtension(name);
        }

        return extension;
    }
    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public long getFileId()
    {
        return fileId;
    }
    public String getPhysicalFileId()
    {
        return physicalFileId;
    }
    public void setPhysicalFileId(String physicalFileId)
    {
        this.physicalFileId = physicalFileId;
    }

    public long getDownloadedRevision()
    {
        return downloadedRevision;
    }
    public void setDownloadedRevision(long downloadedRevision)
    {
        this.downloadedRevision = downloadedRevision;
    }

    public boolean canEsign()
    {
        return canEsign;
    }
    public void setCanEsign(boolean canEsign)
    {
        this.canEsign = canEsign;
    }

    @Override
    public boolean isUnchanged(HTItem other)
    {
        boolean result = false;

        if (super.isUnchanged(other) && other instanceof HTFile)
        {
            HTFile otherFile = (HTFile) other;

            // Physical ids are compared null-safely, so two null ids count as equal.
            if (fileId == otherFile.fileId &&
                (physicalFileId == null ?
                    otherFile.physicalFileId == null :
                    physicalFileId.equals(otherFile.physicalFileId)))
            {
                result = true;
            }
        }

        return result;
    }

    public static String generateFileExtension(String filename)
    {
        // Only the last dot counts, and a dot at index 0 is ignored: "Report.Final.PDF" gives
        // "pdf", ".profile" and "README" give null, and "name." gives an empty string.
        final int dotIndex = filename.lastIndexOf('.');
        return (dotIndex > 0) ? filename.substring(dotIndex + 1).toLowerCase() : null;
    }

    public HTUploadingFile getUploadingFile()
    {
        return uploadingFile;
    }

    public void setUploadingFile(HTUploadingFile uploadingFile)
    {
        this.uploadingFile = uploadingFile;
    }
}
