package com.lantanix.android.branding;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;

import org.jetbrains.annotations.NotNull;

/**
 * Class used to provide icons of files and folders that rely on the type of file.
 */
public abstract class FileIconProvider {

    /* Protected handler methods for dispatching based on the type of HTItem */
    protected abstract int getIconResource(@NotNull HTFolder hightailFolder);

    /**
     * Subclasses implement these overloads; the public method below picks one by runtime type.
     */
    protected abstract int getIconResource(@NotNull HTFile hightailFile);

    /* Public interface for getting an icon resource */
    public int getIconResource(@NotNull HTItem item) {
        if (item instanceof HTFolder) {
            return getIconResource((HTFolder) item);
        }

        if (item instanceof HTFile) {
            return getIconResource((HTFile) item);
        }

        // Any other HTItem subtype gets -1, meaning no icon resource.
        return -1;
    }
}
