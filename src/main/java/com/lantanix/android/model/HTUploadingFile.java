/*
 * Tracks a local file or content URI being uploaded into a folder, with an id, a path, a cached
 * size and an upload state. The filename constructor derives the id from the filename, the path,
 * the parent folder id and the current time, and stamps the creation time. toMobCom and fromMobCom
 * convert to and from MobCom.UploadingFile, and fromMobCom also restores the recorded size and the
 * upload state.
 */
package com.lantanix.android.model;

import android.net.Uri;

import com.lantanix.android.HTApplication;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.util.UriUtils;

import java.io.File;

/**
 * Model for tracking states for each file
 *
 */
public class HTUploadingFile extends HTFile
{
    private long uniqueId;
    private String uploadingFilePath;
    /**
     * Shadows HTItem's size: -1 means unresolved until getSize fills it or fromMobCom sets it.
     */
    private long size = -1;
    private CallbackManager.ServiceState uploadState;

    protected HTUploadingFile()
    {
    }

    public HTUploadingFile(long uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public HTUploadingFile(String filename,
                           String localPath,
                           long parentId)
    {
        this(getUniqueIdHash(filename, localPath, parentId));

        // These are set straight on the inherited fields, after the id from the chained
        // constructor.
        name = filename;
        parentFolderId = parentId;
        uploadingFilePath = localPath;
        // createdOn is kept in whole seconds: 12345678 ms becomes 12345.
        createdOn = System.currentTimeMillis() / 1000L;
    }

    public long getUniqueId()
    {
        return uniqueId;
    }

    public String getUniqueIdString()
    {
        return Long.toString(uniqueId);
    }

    public String getUploadingFilePath()
    {
        return uploadingFilePath;
    }
    public void setUploadingFilePath(String uploadingFilePath)
    {
        this.uploadingFilePath = uploadingFilePath;
    }

    public CallbackManager.ServiceState getUploadState()
    {
        return uploadState;
    }
    public void setUploadState(CallbackManager.ServiceState uploadState)
    {
        this.uploadState = uploadState;
    }

    @Override
    public long getSize()
    {
        // A cached non-negative size is returned at once; a missing path gives 0 without caching
        // anything.
        if (size >= 0)
        {
            return size;
        }
        else if (uploadingFilePath == null)
        {
            return 0;
        }

        if (UriUtils.isUri(uploadingFilePath))
        {
            size = UriUtils.getSizeFromUri(
                    HTApplication.getAppContext(),
                    Uri.parse(uploadingFilePath));
        }
        else
        {
            File file = new File(uploadingFilePath);
            // A missing file leaves size at -1, which is returned and retried on the next call.
            if (file.exists())
            {
                size = file.length();
            }
        }

        return size;
    }

    public MobCom.UploadingFile toMobCom(long batchId)
    {
        MobCom.UploadingFile mcOut = new MobCom.UploadingFile();

        mcOut.uniqueId = this.getUniqueIdString();
        mcOut.fullPath = this.uploadingFilePath;
        mcOut.name = this.name;
        // The parent folder id goes out as parentId, so fromMobCom can restore the upload target.
        mcOut.parentId = this.parentFolderId;
        mcOut.size = this.getSize();
        mcOut.batchId = Long.toString(batchId);

        return mcOut;
    }

    public static HTUploadingFile fromMobCom(MobCom.UploadingFile uploadingFile)
    {
        // Long.parseLong throws NumberFormatException for a non-numeric or null id, so a bad
        // record stops the conversion here.
        HTUploadingFile result = new HTUploadingFile(Long.parseLong(uploadingFile.uniqueId));

        result.setUploadingFilePath(uploadingFile.fullPath);
        result.setName(uploadingFile.name);
        result.setParentFolderId(uploadingFile.parentId);
        // This writes HTItem's size. getSize here reads its own field, so that field is set too
        // and the recorded size is used.
        result.setSize(uploadingFile.size);
        result.size = uploadingFile.size;
        // The state is mapped from its MobCom form by the ServiceState enum.
        result.setUploadState(CallbackManager.ServiceState.fromMobCom(uploadingFile.state));

        return result;
    }

    /**
     * Builds an id from filename, local path, parent folder id and the current time.
     *
     * @return unique id
     */
    private static long getUniqueIdHash(String filename,
                                        String localPath,
                                        long parentId)
    {
        // With parentId 3, a path hash of 1, a name hash of 2 and time T, the id is 51 + 23 + 62 +
        // T = 136 + T; the time part makes repeated calls for the same file usually differ.
        return 17 * parentId +
               23L * localPath.hashCode() +
               31L * filename.hashCode() +
               System.currentTimeMillis();
    }
}
