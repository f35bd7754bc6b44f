package com.jalsator.runtime;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The SurfaceView the runtime renders into. Its surface's created, changed and destroyed events go
 * to native code, and getIsValidSurface() tells whether a surface exists to draw on.
 */
public class OMSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** The view whose surface is the current one, from its surfaceCreated to its surfaceDestroyed. */
    private static volatile OMSurfaceView sCurrentView = null;

    public OMSurfaceView(Context context) {
        super(context);
        // The callback is registered in the constructor, so no surface event is missed.
        getHolder().addCallback(this);
    }

    /**
     * True from the current view's surfaceCreated to its surfaceDestroyed: an older view's surface
     * loss, as after a relaunch, leaves the current surface valid.
     */
    public static boolean getIsValidSurface() {
        return sCurrentView != null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This is set before native code runs, so getIsValidSurface is already true during the
        // native call.
        sCurrentView = this;
        nativeOnSurfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        nativeOnSurfaceChanged(holder.getSurface(), format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After a relaunch, the older view's surface can go away after the new view's is created.
        // That late event must neither clear the current view nor reach native code.
        if (sCurrentView != this) {
            return;
        }
        // This is cleared before the native call, so getIsValidSurface reads false while native
        // code releases the surface.
        sCurrentView = null;
        nativeOnSurfaceDestroyed();
    }

    private static native void nativeOnSurfaceCreated(Surface surface);

    private static native void nativeOnSurfaceChanged(Surface surface, int format, int width, int height);

    private static native void nativeOnSurfaceDestroyed();
}
