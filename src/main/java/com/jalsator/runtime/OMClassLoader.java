package com.jalsator.runtime;

import android.content.Context;
import android.util.Log;

/**
 * Loads the runtime's classes for OMActivity, OMContentProvider, OMProcessService and
 * OMApplication. The runtime is bundled in the app, so its classes sit in the app's own class
 * loader and the app's own resources and native library directory serve it.
 */
public class OMClassLoader {
    /**
     * The loader that holds the runtime's classes.
     */
    public static ClassLoader sClassLoader = OMClassLoader.class.getClassLoader();

    private final String mPackageName;

    public OMClassLoader(Context context) {
        // The package name is read once, when the loader is created.
        mPackageName = context.getPackageName();
    }

    /**
     * Returns the runtime class of that name, or null, logged, when there is none.
     */
    public Class forName(String name) {
        try {
            // With true, the class's static initializers run here. Only ClassNotFoundException
            // becomes null; any other error propagates.
            return Class.forName(name, true, sClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e("jalsator", "Class not found in the jalsator runtime: " + name);
            return null;
        }
    }

    /**
     * Null: a bundled package has no separate path, and OMApplication then reads its libraries from
     * the package's native library directory.
     */
    public String pathForPackageKey(String packageKey) {
        // packageKey is ignored, because every key gives the same answer.
        return null;
    }

    /**
     * Null: the bundled runtime's libraries list comes from the package's own resources.
     */
    public String getRuntimePath() {
        return null;
    }

    public String getRuntimePackageName() {
        // The bundled runtime is the app itself, so its package name is the app's.
        return mPackageName;
    }
}
