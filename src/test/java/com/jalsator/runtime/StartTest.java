/*
 * Starts OMActivity from the launcher intent and drives it through its lifecycle. Along the way it
 * checks what the activity registers, which native libraries it loads, and when drawing is held
 * for a surface. It also checks which callbacks reach native code, and the marker files and
 * activity reference left on pause and destroy.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentStartsOMActivityThroughItsLifecycle() {
        Host.install();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, launch);
        // Built step by step through the controller, which is kept so the test can pause, stop and
        // destroy the activity later.
        OMActivity activity = controller.create().start().postCreate(null).resume().get();
        // Idling runs the work startup posted to the main looper before anything is checked.
        shadowOf(activity.getMainLooper()).idle();

        assertSame(activity, OMActivityLifecycleHandler.getActivity());
        assertNotNull(OMSecServiceHelper.get());
        String libDir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        List<NativeRuntime.Call> loads = NativeRuntime.callsTo("faultyLoad");
        // Libraries load in this order, each from nativeLibraryDir and with false as the fourth
        // argument.
        assertEquals(Arrays.asList("libc++_shared.so", "libSystem_jalsator.so", "libobjc_jalsator.so",
                "libFoundation_jalsator.so", "libruntime_jalsator.so"), loads.stream().map(c -> c.args[2]).toList());
        for (NativeRuntime.Call load : loads) {
            assertEquals(libDir, load.args[0]);
            assertEquals(false, load.args[3]);
        }
        // A marker file in the cache directory shows the resumed state; pausing is expected to
        // create ominactive.
        assertTrue(new File(activity.getCacheDir(), "omactive").exists());

        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw, which is expected until
        // a surface exists.
        assertTrue("drawing held without a surface", observer.dispatchOnPreDraw());
        OMApplication.takeSurface();
        // After takeSurface and idling, the OMSurfaceView is the first child of the content view.
        shadowOf(activity.getMainLooper()).idle();
        OMSurfaceView surfaceView = (OMSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's fake holder does not create a surface itself, so the test calls each
        // registered callback by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        assertFalse(observer.dispatchOnPreDraw());
        assertEquals(1, NativeRuntime.callsTo("nativeOnSurfaceCreated").size());

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The trim level and the global layout must each be forwarded to native code.
        observer.dispatchOnGlobalLayout();
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, NativeRuntime.callsTo("nativeOnTrimMemory").get(0).args[0]);
        assertEquals(1, NativeRuntime.callsTo("nativeOnGlobalLayout").size());
        activity.onBackPressed();
        // Back must not finish the activity.
        assertFalse(activity.isFinishing());

        controller.pause();
        assertTrue(new File(activity.getCacheDir(), "ominactive").exists());
        controller.stop().destroy();
        // After destroy, the handler no longer holds the activity.
        assertNull(OMActivityLifecycleHandler.getActivity());
    }
}
