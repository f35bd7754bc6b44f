package com.jalsator.runtime;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class for loading an image buffers into to Android's media store
 */
public class OMMediaStoreHelper {

    /**
     * Writes an image to the MediaStore using the mediastore's insert API
     *
     * @param contentResolver resolver used to insert and write the image
     * @param imageBuffer encoded image bytes
     * @param values metadata for the new media store entry
     * @return URI string of the new entry, or null on failure
     */
    public static String writeImageToMediaStore(
        ContentResolver contentResolver,
        byte[] imageBuffer,
        ContentValues values)
    {
        // The row is created before any bytes are written. A null URI means no row exists, and the
        // method returns null.
        Uri mediaStoreUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // If everything went happy, result is the URI
        String result = null;

        if (mediaStoreUri != null) {
            OutputStream os = null;

            try {
                // The inner finally closes the stream. The outer catch handles failures from both
                // the write and the close.
                try {
                    os = contentResolver.openOutputStream(mediaStoreUri);
                    os.write(imageBuffer);

                    // This is set only after the write. A later close failure still resets it to
                    // null in the catch.
                    result = mediaStoreUri.toString();
                }
                finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }
            catch (IOException e) {
                Log.e("jalsator", "Error writing image to media store: " + e.toString());
                // The half-written row is deleted so no empty gallery entry remains.
                contentResolver.delete(mediaStoreUri, null, null);
                result = null;
            }
        }

        return result;
    }
}
