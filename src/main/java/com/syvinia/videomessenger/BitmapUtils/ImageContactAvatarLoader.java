/*
 * Overrides only the background decode of ImageLoader. The data is a contact id whose photo stream
 * is read from the contacts provider and decoded at full size, while caching, pausing and view
 * binding stay in ImageLoader.
 */
package com.syvinia.videomessenger.BitmapUtils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a contact's photo from the address book by contact id. Contacts without a photo keep the
 * loading image.
 */
public class ImageContactAvatarLoader extends ImageLoader {

    public ImageContactAvatarLoader(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // data must be a Number, such as a Long id, or the cast throws on the worker thread; the
        // cache key is its decimal string.
        long contactId = ((Number) data).longValue();
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        // No photo: returning null leaves the loading image in place and caches nothing.
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // A failed close is ignored, since the bitmap has already been decoded or the decode
            // has already failed.
            try { in.close(); } catch (IOException e) { }
        }
    }
}
