package com.jalsator.runtime;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Utility class for invoking Android's media scanner to make newly saved
 * image and movie files to appear in the gallery
 */
public class OMMediaScannerHelper {

    /**
     * Uses Android's scanFile() method to request for the media scanner to scan
     * the file for a particular media.  Once the scan is completed, a callback is
     * made to OMMediaScannerHelper's native peer with the path and URI of the scanned
     * file
     *
     * @param filePath Path of the file to scan
     */
    public static void scanMedia(final String filePath) {
        // The scanner gets the absolute path, but the native callback receives the filePath string
        // as originally passed.
        File file = new File(filePath);
        Log.d("jalsator", "Media scan started on path: " + file.getAbsolutePath());
        String[] paths = new String[1];
        paths[0] = file.getAbsolutePath();
        // Null MIME types let the scanner infer the type from the file extension. The listener
        // fires once per path.
        MediaScannerConnection.scanFile(OMApplication.getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("jalsator", "Media scan completed on path: " + filePath);
                // uri can be null when the scan fails, and it is forwarded as is.
                nativeOnMediaScanned(filePath, uri);
            }
        });
    }

    /**
     * Invoke C++ callback regarding an update on the media during a scanFile()
     * call
     *
     * @param filePath File Path of the media
     * @param uri URI of the media.
     */
    private static native void nativeOnMediaScanned(String filePath, Uri uri);
}
