package com.lantanix.android.util;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.branding.Brand;
import com.lantanix.android.branding.FileIconProvider;
import com.lantanix.android.branding.FileIconProviderFactory;
import com.lantanix.android.model.HTItem;

import java.io.File;

public class HTItemIcons {
    private HTItemIcons()
    {

    }

    public static int getIconResource(HTItem item)
    {
        // Which icon set is used depends on the current brand.
        Brand brand = Common.getCurrentBrand();
        FileIconProvider iconProvider = FileIconProviderFactory.getProvider(brand);
        return iconProvider.getIconResource(item);
    }

    // Since file is still from local, we do not have access to HTItem to set properties such as uploadingFIle, canEsign, etc. We use HTFileAdapter.
    public static int getIconResource(File file)
    {
        int result;
        // Directories always get the folder icon without asking the brand provider.
        if (file.isDirectory())
        {
            result = R.drawable.folder_folder_selector;
        }
        else
        {
            Brand brand = Common.getCurrentBrand();
            FileIconProvider iconProvider = FileIconProviderFactory.getProvider(brand);
            // The adapter throws for most members, so the provider may use only name, extension,
            // size and timestamps.
            result = iconProvider.getIconResource(new HTFileAdapter(file));
        }
        return result;
    }
}
