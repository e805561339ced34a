/*
 * Finds contacts by email through the contacts provider's email lookup uri and returns the photo
 * of the first matching contact that has one. As a BitmapLoader of ImageProviderWithDefaultCache,
 * it runs on that provider's pool threads.
 */
package com.lantanix.android.ui.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the address book photo of the contact with the given email address. Returns null when no
 * contact with that address has a photo.
 */
public class AddressBookThumbnailLoader implements ImageProviderWithDefaultCache.BitmapLoader {

    private final ContentResolver resolver;

    public AddressBookThumbnailLoader(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    public Bitmap loadBitmap(String email) {
        // Uri.encode escapes characters such as '@' and '/', so the address stays a single path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        // Only the contact id is projected, and it is read below as column 0.
        Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // The first of the matching contacts that has a photo wins.
            while (cursor.moveToNext()) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
                if (photo != null) {
                    try {
                        // The first photo stream ends the search, even if decodeStream returns
                        // null for it.
                        return BitmapFactory.decodeStream(photo);
                    } finally {
                        try {
                            photo.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including the return from inside the loop.
            cursor.close();
        }
        return null;
    }
}
