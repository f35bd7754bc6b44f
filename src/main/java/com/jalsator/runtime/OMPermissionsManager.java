/*
 * Static bridge between Android runtime permission requests and native code: requestPermissions
 * asks through the current activity, and the results handed to onRequestPermissionsResult go
 * unchanged to a native method.
 */
package com.jalsator.runtime;

import android.app.Activity;

public class OMPermissionsManager {
    private OMPermissionsManager() {
        // This class is static.  Do not allow construction.
    }

    private static native void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        nativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void requestPermissions(String[] permissions, int requestCode) {
        Activity activity = OMActivityLifecycleHandler.getActivity();
        activity.requestPermissions(permissions, requestCode);
    }
}
