/*
 * Runs a bound Android service through which calling apps add, find, update and delete secure
 * items, each caller identified by its UID and the package name the package manager reports for
 * it. Every binder method resolves the caller, signs the access group in its map through
 * checkAndSignGroup and the shared PackageCredentials, fetches the caller's entitlements, and
 * hands the work to SecItem. Package add, replace and remove broadcasts are passed on to the
 * credentials. The binder methods and the receiver all hold mLock, so credential updates never
 * interleave with item operations.
 */
package com.jalsator.runtime.security;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;

import java.util.Map;

public class SecService extends Service {
    private static final String TAG = "jalsator/SecService";

    /**
     * One binder instance is handed to every client by onBind; its methods run on binder threads,
     * which is why they take the shared lock.
     */
    private IBinder mBinder = new MySecServiceBinder();
    private PackageCredentials mCredentials;
    private SecItem mSecItem;
    /**
     * Guards mCredentials and mSecItem between the binder threads and the package receiver, which
     * runs on the main thread.
     */
    private final Object mLock = new Object();

    // Signs the requested access group (the caller's own package if none is given).
    // The signed group is written back unless it was defaulted and nullDefault is false.
    private SecurityResult checkAndSignGroup(String service,
            Map<String, Object> attributes, boolean nullDefault) throws SecException {
        // Set only when the group was defaulted to the caller's package, so the write-back below
        // can tell a caller-named group from a filled-in one.
        boolean fillIn = false;
        Object group = attributes.get(SecKeyConstant.kSecAttrAccessGroup.name);
        // A group given as bytes is decoded with the platform default charset, so the byte[] and
        // String forms are signed alike; any other type, such as an Integer, returns PARAM before
        // anything is signed.
        if (group != null && group.getClass() == byte[].class) {
            group = new String((byte[]) group);
        } else if (group != null && group.getClass() != String.class) {
            return SecurityResult.PARAM;
        }
        if (group == null) {
            group = service;
            fillIn = true;
        }
        String signed = mCredentials.signGroupString(service, (String) group);
        // A null result is reported as AUTH_FAILED, and the map is left untouched.
        if (signed == null) {
            return SecurityResult.AUTH_FAILED;
        }
        // For example, addItem passes true, so a map with no group gets the caller's own signed
        // group stored in it; copyMatching passes false, so its map stays without a group.
        if (nullDefault || !fillIn) {
            attributes.put(SecKeyConstant.kSecAttrAccessGroup.name, signed);
        }
        return SecurityResult.SUCCESS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are built before the receiver is registered, so a package broadcast never
        // finds mCredentials null; a failed initialize is only logged and the service still
        // starts.
        mCredentials = new PackageCredentials(this);
        mSecItem = new SecItem(this);
        IntentFilter intentFilter = new IntentFilter();
        // These broadcasts carry a package: URI, and a filter without a data scheme would match
        // none of them.
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        registerReceiver(mPackageEventReceiver, intentFilter);
        try {
            mCredentials.initialize();
        } catch (SecException ex) {
            Log.e(TAG, "Failed to initialize credentials", ex);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(mPackageEventReceiver);
    }

    private BroadcastReceiver mPackageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            synchronized (mLock) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // getSchemeSpecificPart drops the package: scheme and leaves the bare package
                    // name.
                    mCredentials.onPackageAdded(data.getSchemeSpecificPart());
                }
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    mCredentials.onPackageReplaced(data.getSchemeSpecificPart());
                }
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    mCredentials.onPackageRemoved(data.getSchemeSpecificPart());
                }
            }
        }
    };

    private class MySecServiceBinder extends ISecService.Stub {
        @Override
        public Object addItem(Map<String, Object> attributes) {
            synchronized (mLock) {
                // Read inside the binder call, so this is the client's UID; entitlements are
                // looked up by UID, while SecItem is given the package name.
                int uid = Binder.getCallingUid();
                String service = getPackageManager().getNameForUid(uid);
                if (service == null) {
                    // An unknown UID is refused before the attribute map is touched.
                    return SecurityResult.AUTH_FAILED;
                }
                try {
                    // Passing true stores an item that names no group under the caller's own
                    // signed group.
                    Object status = checkAndSignGroup(service, attributes, true);
                    if (status == SecurityResult.SUCCESS) {
                        String[] entitlements = mCredentials.getEntitlements(uid);
                        status = mSecItem.add(service, entitlements, attributes);
                    }
                    return status;
                } catch (SecException ex) {
                    return ex.error;
                } catch (Throwable ex) {
                    Log.e(TAG, "Things went bad", ex);
                    return SecurityResult.INTERNAL_COMPONENT;
                }
            }
        }

        @Override
        public Object copyMatching(Map<String, Object> query) {
            synchronized (mLock) {
                int uid = Binder.getCallingUid();
                String service = getPackageManager().getNameForUid(uid);
                if (service == null) {
                    return SecurityResult.AUTH_FAILED;
                }
                try {
                    // Passing false leaves a query that names no group without one; SecItem still
                    // receives the caller's entitlements alongside it.
                    Object status = checkAndSignGroup(service, query, false);
                    if (status == SecurityResult.SUCCESS) {
                        String[] entitlements = mCredentials.getEntitlements(uid);
                        status = mSecItem.copyMatching(service, entitlements, query);
                    }
                    return status;
                } catch (SecException ex) {
                    return ex.error;
                } catch (Throwable ex) {
                    Log.e(TAG, "Things went bad", ex);
                    return SecurityResult.INTERNAL_COMPONENT;
                }
            }
        }

        @Override
        public SecurityResult delete(Map<String, Object> query) {
            synchronized (mLock) {
                int uid = Binder.getCallingUid();
                String service = getPackageManager().getNameForUid(uid);
                if (service == null) {
                    return SecurityResult.AUTH_FAILED;
                }
                try {
                    // As in copyMatching, a group is signed only when the query names one.
                    SecurityResult status = checkAndSignGroup(service, query, false);
                    if (status == SecurityResult.SUCCESS) {
                        String[] entitlements = mCredentials.getEntitlements(uid);
                        status = mSecItem.delete(service, entitlements, query);
                    }
                    return status;
                } catch (SecException ex) {
                    return ex.error;
                } catch (Throwable ex) {
                    Log.e(TAG, "Things went bad", ex);
                    return SecurityResult.INTERNAL_COMPONENT;
                }
            }
        }

        @Override
        public SecurityResult update(Map<String, Object> query, Map<String, Object> attributes) {
            synchronized (mLock) {
                int uid = Binder.getCallingUid();
                String service = getPackageManager().getNameForUid(uid);
                if (service == null) {
                    return SecurityResult.AUTH_FAILED;
                }
                try {
                    // The query's group is signed, and a group that the new attributes name is
                    // checked and signed as addItem's: an item moves only to a group the caller
                    // may use.
                    SecurityResult status = checkAndSignGroup(service, query, false);
                    if (status == SecurityResult.SUCCESS) {
                        // Runs only if the query's group was accepted, so a refused query never
                        // has its attributes signed.
                        status = checkAndSignGroup(service, attributes, false);
                    }
                    if (status == SecurityResult.SUCCESS) {
                        String[] entitlements = mCredentials.getEntitlements(uid);
                        status = mSecItem.update(service, entitlements, query, attributes);
                    }
                    return status;
                } catch (SecException ex) {
                    return ex.error;
                } catch (Throwable ex) {
                    Log.e(TAG, "Things went bad", ex);
                    return SecurityResult.INTERNAL_COMPONENT;
                }
            }
        }
    }
}
