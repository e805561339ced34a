/*
 * Represents one local file or content URI queued for sending under a parent send id. The id mixes
 * the path, the parent send id and the current time. The display name comes from the URI helper or
 * from the file path, and the size is resolved lazily and cached. toMobCom and fromMobCom convert
 * to and from MobCom.SendingFile, and fromMobCom stores the batch id as the parent send id.
 */
package com.lantanix.android.model;

import android.net.Uri;

import com.lantanix.android.HTApplication;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.UriUtils;

import java.io.File;

/**
 * Model for tracking states for each file
 *
 */
public class HTSendingFile extends HTFile
{
    private long uniqueId;
    private String sendingFilePath;
    private long parentSendUid = -1;
    /**
     * Shadows HTItem's size: -1 means unresolved, getSize fills it, and HTItem.setSize leaves it
     * untouched.
     */
    private long size = -1;

    public HTSendingFile(long uniqueId, long parentSendUid)
    {
        this.uniqueId = uniqueId;
        this.parentSendUid = parentSendUid;
    }

    public HTSendingFile(String localPath, long parentSendUid)
    {
        this(getUniqueIdHash(localPath, parentSendUid), parentSendUid);
        // This must come before the else branch below, which reads the field rather than the
        // parameter.
        setSendingFilePath(localPath);

        if (UriUtils.isUri(localPath))
        {
            setName(UriUtils.generateFilename(
                    HTApplication.getAppContext(),
                    Uri.parse(localPath)));
        }
        else
        {
            setName(new File(sendingFilePath).getName());
        }
    }

    public long getUniqueId()
    {
        return uniqueId;
    }

    public String getUniqueIdString()
    {
        return Long.toString(uniqueId);
    }

    public String getSendingFilePath()
    {
        return sendingFilePath;
    }
    public void setSendingFilePath(String sendingFilePath)
    {
        this.sendingFilePath = sendingFilePath;
    }

    private static long getUniqueIdHash(String localPath,
                                        long parentSendUid)
    {
        // With parentSendUid 2, a path hash of 10 and time T, the id is 34 + 230 + T. Because the
        // time is part of it, two calls for the same path usually give different ids, and long
        // overflow wraps around without an error.
        return 17 * parentSendUid +
               23L * localPath.hashCode() +
               System.currentTimeMillis();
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
        else if (sendingFilePath == null)
        {
            return 0;
        }

        if (UriUtils.isUri(sendingFilePath))
        {
            size = UriUtils.getSizeFromUri(
                    HTApplication.getAppContext(),
                    Uri.parse(sendingFilePath));
        }
        else
        {
            File file = new File(sendingFilePath);
            // A missing file leaves size at -1, which is returned, so the lookup runs again on the
            // next call.
            if (file.exists())
            {
                size = file.length();
            }
        }

        return size;
    }

    public MobCom.SendingFile toMobCom(long batchId)
    {
        MobCom.SendingFile mcOut = new MobCom.SendingFile();

        mcOut.uniqueId = this.getUniqueIdString();
        mcOut.fullPath = this.sendingFilePath;
        mcOut.name = this.name;
        mcOut.size = this.getSize();
        // The batch id is sent as a decimal string.
        mcOut.batchId = Long.toString(batchId);

        return mcOut;
    }

    public static HTSendingFile fromMobCom(MobCom.SendingFile fromMc)
    {
        // Each id stays -1 if its string fails to parse, a null string included; the error is
        // logged, not thrown.
        long uniqId = -1;
        long batchId = -1;

        try
        {
            uniqId = Long.parseLong(fromMc.uniqueId);
        }
        catch (NumberFormatException nfe)
        {
            Log.e("HTSendingFile", "Error parsing uniqueId from mobcom: " + fromMc.uniqueId);
        }

        try
        {
            batchId = Long.parseLong(fromMc.batchId);
        }
        catch (NumberFormatException nfe)
        {
            Log.e("HTSendingFile", "Error parsing batchId from mobcom: " + fromMc.batchId);
        }

        // The parsed batch id becomes the parent send uid.
        HTSendingFile newFile = new HTSendingFile(uniqId, batchId);

        newFile.setName(fromMc.name);
        newFile.setSendingFilePath(fromMc.fullPath);

        return newFile;
    }
}
