package com.lantanix.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for files that are passed around as URI strings ("content://...", "file://...") instead
 * of plain paths.
 */
public class UriUtils {
    private static final String TAG = UriUtils.class.getSimpleName();

    private UriUtils() {
    }

    /**
     * True for a string with a URI scheme; plain file paths have none.
     */
    public static boolean isUri(String path) {
        return Uri.parse(path).getScheme() != null;
    }

    /**
     * The display name the content provider gives, else the last path segment.
     */
    public static String generateFilename(Context context, Uri uri) {
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Size in bytes, or -1 when it cannot be found.
     */
    public static long getSizeFromUri(Context context, Uri uri) {
        try {
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd == null)
                return -1;
            long size = fd.getLength();
            fd.close();
            return size;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot get size of " + uri + ": " + e);
            return -1;
        }
    }

    /**
     * The absolute file path behind a file URI, an external storage or media document, or a
     * MediaStore content URI; null when none can be found.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? new File(Environment.getExternalStorageDirectory(), split[1]).getPath() : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return queryString(context, contentUri, MediaStore.MediaColumns.DATA, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        return queryString(context, uri, MediaStore.MediaColumns.DATA, null, null);
    }

    private static String queryString(Context context, Uri uri, String column, String selection, String[] args) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
            if (cursor == null)
                return null;
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read " + column + " of " + uri + ": " + e);
            return null;
        }
    }
}
