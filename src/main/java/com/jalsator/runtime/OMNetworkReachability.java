/*
 * Reports whether the currently active network is Ethernet or Wi-Fi, reaching the
 * ConnectivityManager through OMApplication's context. A missing context and a missing active
 * network both log and return false, so callers get false when offline.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class OMNetworkReachability {

    /**
     * Checks to see if a LAN (Ethernet or WiFi) is connected.
     */
    public static boolean isLANConnected() {
        Context applicationContext = OMApplication.getApplicationContext();
        if (applicationContext == null) {
            Log.e("jalsator", "Could not get context.");
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null) {
            Log.e("jalsator", "Could not get netInfo.");
            return false;
        }

        // Only the active network's type is checked; other connected networks are ignored.
        int type = netInfo.getType();
        return type == ConnectivityManager.TYPE_ETHERNET ||
                type == ConnectivityManager.TYPE_WIFI;
    }
}
