/*
 * Path helpers for browsing device storage, rooted at the external storage directory.
 */
package com.lantanix.android.util;

import android.os.Environment;

import java.io.File;

public class DeviceContentUtil {

    private DeviceContentUtil() {
    }

    public static final String STARTING_PATH = Environment.getExternalStorageDirectory().getPath();

    public static String getNameFromPath(String path) {
        int slashIndex = path.lastIndexOf(File.separator);
        // A separator at index 0, or none at all, yields null: "dir/a.txt" gives "a.txt", while
        // "/a.txt" and "a.txt" give null.
        if (slashIndex > 0) {
            return path.substring(slashIndex + 1);
        }
        return null;
    }

    public static String validPath(String currentPath) {
        // Null or empty maps to STARTING_PATH.
        if (currentPath == null || currentPath.equals("")) {
            return STARTING_PATH;
        }

        return currentPath;
    }
}
