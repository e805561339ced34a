/*
 * Presents a local java.io.File as an HTFile so code that takes server items, such as icon lookup,
 * can use it. Only name, extension, size and timestamps are answered, all read from the file
 * itself. Every other getter and setter throws UnsupportedOperationException through throwError.
 */
package com.lantanix.android.util;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.HTUploadingFile;

import java.io.File;

public class HTFileAdapter extends HTFile {

    private File file = null;
    
    public HTFileAdapter(File file) {
        this.file = file;
    }
    
    @Override
    public String getExtension() {
        // generateFileExtension is inherited and receives the full file name.
        return generateFileExtension(file.getName());
    }
    
    @Override
    public void setUploadingFile(HTUploadingFile uploadingFile) {
        throwError();
    }

    @Override
    public HTUploadingFile getUploadingFile() {       
        throwError();
        // Never reached, since throwError always throws; the return only satisfies the compiler.
        return null;
    }

    @Override
    public void setCanEsign(boolean canEsign) {
        throwError();
    }

    @Override
    public boolean canEsign() {
        throwError();
        return false;
    }

    @Override
    public void setDownloadedRevision(long revision) {
        throwError();
    }

    @Override
    public long getDownloadedRevision() {
        throwError();
        return -1;
    }
    
    @Override
    public void setPhysicalFileId(String revisionPhysicalId) {
        throwError();
    }
    
    @Override
    public String getPhysicalFileId() {
        throwError();
        return null;
    }

    @Override
    public long getFileId() {
        throwError();
        return -1;
    }
    
    @Override
    public void setExtension(String extension) {
        throwError();
    }

    @Override
    public void updateToDb() {
        throwError();
    }

    @Override
    public String getName() {
        return file.getName();
    }
    
    @Override
    public void setName(String name) {
        throwError();
    }

    @Override
    public long getParentFolderId() {
        throwError();
        return -1;
    }
    
    @Override
    public void setParentFolderId(long parentFolderId) {
        throwError();
    }

    @Override
    public long getSize() {
        // File.length returns 0 when the file does not exist.
        return file.length();
    }
    
    @Override
    public void setSize(long size) {
        throwError();
    }

    @Override
    public long getCurrentRevision() {
        throwError();
        return -1;
    }
    
    @Override
    public void setCurrentRevision(long revision) {
        throwError();
    }
    
    @Override
    public long getCreatedOn() {
        // No creation time is read from the file, so created reuses lastModified.
        return getUpdatedOn();
    }

    @Override
    public void setCreatedOn(long createdOn) {
        throwError();
    }

    @Override
    public long getUpdatedOn() {
        // File.lastModified gives milliseconds since the epoch, or 0 if the file is missing or
        // cannot be read.
        return file.lastModified();
    }
    
    @Override
    public void setUpdatedOn(long updatedOn) {
        throwError();
    }

    @Override
    public long getLastSynced() {
        throwError();
        return -1;
    }
    
    @Override
    public void setLastSynced(long lastTimeSynced) {
        throwError();
    }

    @Override
    public boolean isUnchanged(HTItem existing) {
        throwError();
        return false;
    }
    
    private void throwError() {
        // Unchecked, so callers need no throws clause.
        throw new UnsupportedOperationException("This operation is not supported in HTFileAdapter");
    }
}
