// Stand-in for com.android.ex.chips.RecipientEntry from AOSP's chips library (not served by any
// registry): one recipient (contact id, display name, e-mail address, photo thumbnail).
package com.android.ex.chips;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lantanix.android.db.MRUDBHelper;

public class RecipientEntry {
    private final long mContactId;
    private final String mDisplayName;
    private final String mDestination;
    private final Uri mPhotoThumbnailUri;

    private RecipientEntry(long contactId, String displayName, String destination, Uri photoThumbnailUri) {
        mContactId = contactId;
        mDisplayName = displayName;
        mDestination = destination;
        mPhotoThumbnailUri = photoThumbnailUri;
    }

    /**
     * Reads the current row of a cursor whose columns follow MRUDBHelper.ALL_COLUMNS: the recent
     * recipients table, or the contacts query of RecipientEditTextView.
     */
    public static RecipientEntry constructEntryFromCursor(Cursor cursor) {
        String thumbnail = cursor.getString(MRUDBHelper.COLUMNS_MAP.get(MRUDBHelper.KEY_PHOTO_THUMBNAIL));
        return new RecipientEntry(cursor.getLong(MRUDBHelper.COLUMNS_MAP.get(MRUDBHelper.KEY_CONTACT_ID)),
                cursor.getString(MRUDBHelper.COLUMNS_MAP.get(MRUDBHelper.KEY_DISPLAY_NAME)),
                cursor.getString(MRUDBHelper.COLUMNS_MAP.get(MRUDBHelper.KEY_EMAIL_ADDRESS)),
                TextUtils.isEmpty(thumbnail) ? null : Uri.parse(thumbnail));
    }

    public long getContactId() {
        return mContactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }
}
