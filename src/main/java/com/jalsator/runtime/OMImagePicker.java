package com.jalsator.runtime;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Lets the user pick an image of the given MIME type and reports the
 * picked image's path and media store URI to the native peer.
 */
public class OMImagePicker implements OMActivityLifecycleHandler.ActivityIntentResultHandler{

    OMImagePicker(String type) {
        mType = type;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();
            // The column order matters. projection[0] is read as the file path and projection[1] as
            // the row ID.
            String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
            };

            ContentResolver resolver = OMApplication.getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            // No row, or a provider without these columns, is reported as a failed pick.
            if (!cursor.moveToFirst() || cursor.getColumnIndex(projection[0]) < 0 || cursor.getColumnIndex(projection[1]) < 0) {
                cursor.close();
                nativeOnImagePicked(mNativePtr, null, null);
                return;
            }
            String imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            long imageID = cursor.getLong(cursor.getColumnIndex(projection[1]));
            cursor.close();

            // The URI reported to native is rebuilt from the row ID, not taken from the picker's
            // returned URI. For example, ID 42 gives the external images URI with "/42" appended.
            uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID);

            nativeOnImagePicked(mNativePtr, imagePath, uri);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("jalsator", "requestCode PICK_IMAGE with CANCELED result in ImagePicker onActivityResult");
            nativeOnImagePicked(mNativePtr, null, null);
        } else {
            Log.i("jalsator", "requestCode PICK_IMAGE with unknown resultCode: " + resultCode + " in ImagePicker onActivityResult");
            nativeOnImagePicked(mNativePtr, null, null);
        }
    }

    void startPicking() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(mType);
        OMActivityLifecycleHandler.startActivityForResult(this, intent);
     }

    // Reports the picked image (or nulls on failure) to the native peer.
    private native void nativeOnImagePicked(long picker, String imagePath, Uri imageURI);

    /**
     * Until this is set, mNativePtr is 0, and that 0 is passed as-is to nativeOnImagePicked.
     */
    private void setNativePtr(long aPtr) {
        mNativePtr = aPtr;
    }

    /** Pointer to native peer (OMImagePicker object).
     */
    private long mNativePtr = 0;

    private String mType;
}
