package com.jalsator.runtime;

/**
 * Hands the activity's global-layout rectangle and trim-memory level to native code.
 */
public class OMLifecycleEvents {
    /**
     * Only static methods; never instantiated.
     */
    private OMLifecycleEvents() {
    }

    public static void onGlobalLayout(int left, int top, int right, int bottom) {
        nativeOnGlobalLayout(left, top, right, bottom);
    }

    public static void onTrimMemory(int level) {
        nativeOnTrimMemory(level);
    }

    /**
     * Implemented natively. The library must be loaded before any call, or the call throws
     * UnsatisfiedLinkError.
     */
    private static native void nativeOnGlobalLayout(int left, int top, int right, int bottom);

    private static native void nativeOnTrimMemory(int level);
}
