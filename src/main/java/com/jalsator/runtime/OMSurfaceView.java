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
    private static volatile boolean sIsValidSurface = false;

    public OMSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * True from surfaceCreated to surfaceDestroyed.
     */
    public static boolean getIsValidSurface() {
        return sIsValidSurface;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        sIsValidSurface = true;
        nativeOnSurfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        nativeOnSurfaceChanged(holder.getSurface(), format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        sIsValidSurface = false;
        nativeOnSurfaceDestroyed();
    }

    private static native void nativeOnSurfaceCreated(Surface surface);

    private static native void nativeOnSurfaceChanged(Surface surface, int format, int width, int height);

    private static native void nativeOnSurfaceDestroyed();
}
