/*
 * Feeds device locations to a native peer. startUpdating posts the update registration to the main
 * thread, then at once picks the best last known fix among the enabled providers and reports it
 * through onLocationChanged, or reports that no fix is available. Live fixes from LocationManager
 * arrive at onLocationChanged and reach native code only while mNativePtr is nonzero, while the
 * unavailable error is sent with whatever pointer is held. stopUpdating posts the unregistration
 * to the main thread, the same thread that registered.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements location updates
 */
public class OMLocationSource implements LocationListener {

    // How old a location provider result can be before we stop caring about it. (2 mins)
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    OMLocationSource() {
        // The manager is looked up once here and reused by every later call.
        mLocationManager = (LocationManager)OMApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Start receiving location updates, using the criteria specified
     */
    void startUpdating(final Criteria criteria, final long minTimeMs, final float minDistance) {
        // A null criteria skips live updates, but the last-known lookup below still runs.
        if(criteria != null) {
            // With a null looper, requestLocationUpdates delivers callbacks on the calling
            // thread's looper, which here is the main thread.
            OMApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mLocationManager.requestLocationUpdates(minTimeMs, minDistance, criteria, OMLocationSource.this, null);
                    }
                    catch(IllegalArgumentException e) {
                        // A rejected registration is only logged, and the immediate last-known
                        // report below still runs.
                        Log.w("jalsator", "Starting Location Updates failed : " + e );
                    }
                }
            });
        }


        // Only enabled providers are listed; if none are enabled, neither a location nor the
        // unavailable error is reported.
        List<String> providers = mLocationManager.getProviders(true);

        if(providers.size() != 0) {
            // pick best last location from all enabled providers
            long now = System.currentTimeMillis();
            List<Location> locations = new ArrayList<Location>();

            for (String provider: providers) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null)
                    locations.add(last);
            }

            Location best = null;
            // If both fixes are under two minutes old, the smaller accuracy radius wins; otherwise
            // the newer fix wins. For example, a 30 s old fix at 50 m loses to a 10 s old fix at
            // 20 m, while a 5 minute old fix loses to a 3 minute old one whatever their accuracy.
            for (Location loc: locations) {
                if (best == null) {
                    best = loc;
                } else if ((now - loc.getTime() < TWO_MINUTES) && (now - best.getTime() < TWO_MINUTES)) {
                    if (best.getAccuracy() > loc.getAccuracy()) {
                        best = loc;
                    }
                } else if (loc.getTime() > best.getTime()) {
                    best = loc;
                }
            }

            if (best != null) {
                // The chosen fix takes the same path as live updates, so it is dropped while
                // mNativePtr is 0.
                onLocationChanged(best);
            }
            else {
                // Unlike onLocationChanged, this call does not check mNativePtr for zero.
                nativeOnImmediateLocationUnavailableError(mNativePtr);
            }
        }
    }

    /**
     * Stop receiving location updates
     */
    void stopUpdating() {
        // Removal is posted to the main thread, so it runs after any registration that
        // startUpdating posted before it.
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLocationManager.removeUpdates(OMLocationSource.this);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v("jalsator", "onLocationChanged");

        // A zero pointer means there is no native peer, so the fix is discarded.
        if (mNativePtr != 0)
            nativeOnLocationChanged(mNativePtr, location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v("jalsator", "onProviderDisabled: " + provider );
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v("jalsator", "onProviderEnabled: " + provider );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v("jalsator", "onStatusChanged: " + provider + ", status: " + status );
    }

    // Notifies the native peer of a new location
    private native void nativeOnLocationChanged(long locationSource, Location location);

    private native void nativeOnImmediateLocationUnavailableError(long locationSource);

    private void setNativePtr(long aPtr) {
        mNativePtr = aPtr;
    }

    /** Pointer to native peer (OMLocationSource object).
     */
    private long mNativePtr = 0;

    // Looked up once at construction.
    private LocationManager mLocationManager;
}
