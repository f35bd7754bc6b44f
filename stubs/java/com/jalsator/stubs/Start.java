/*
 * Starts the app in Robolectric, which plays Android: OMActivity from its launcher intent, through
 * create, start, resume, pause, stop and destroy, with the stand-ins and with SecService bound as
 * Android binds it, and prints what the runtime did. Run: mvn -q test -Dtest=Start
 */
package com.jalsator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.jalsator.runtime.OMActivity;
import com.jalsator.runtime.OMActivityLifecycleHandler;
import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.OMSecServiceHelper;
import com.jalsator.runtime.OMSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int mPrinted;
    private int mLogged;

    @Test
    public void start() {
        Host.install();
        step("host: native library directory, pid, and the binders of SecService and the process services");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch);
        ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, launch);
        Activity activity = controller.get();

        controller.create();
        step("create: lifecycle handler reached through OMClassLoader holds this activity: "
                + (OMActivityLifecycleHandler.getActivity() == activity)
                + ", application loaded: " + OMApplication.isApplicationLoaded());
        controller.start().postCreate(null).resume().postResume().visible();
        // Posted tasks run only when the main looper is idled here.
        shadowOf(activity.getMainLooper()).idle();
        step("start, resume: security service bound: " + (OMSecServiceHelper.get() != null)
                + ", omactive marker: " + new File(activity.getCacheDir(), "omactive").exists());

        View decor = activity.getWindow().getDecorView();
        System.out.println("decor drawing held before a surface: " + decor.getViewTreeObserver().dispatchOnPreDraw());
        OMApplication.takeSurface();
        shadowOf(activity.getMainLooper()).idle();
        OMSurfaceView surfaceView = (OMSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // Robolectric's SurfaceView never creates a surface as Android does, so the registered
        // callbacks are called by hand with a 1080 by 1920 size.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
        step("takeSurface and the surface created: decor drawing held: " + decor.getViewTreeObserver().dispatchOnPreDraw());

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        step("trim memory and a layout pass");
        activity.onBackPressed();
        step("back press: activity finishing: " + activity.isFinishing());

        controller.pause();
        step("pause: ominactive marker: " + new File(activity.getCacheDir(), "ominactive").exists());
        controller.stop().destroy();
        step("stop, destroy: current activity cleared: " + (OMActivityLifecycleHandler.getActivity() == null));
    }

    /** Prints the step, what the runtime logged and the native calls it made. */
    private void step(String what) {
        System.out.println(what);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("jalsator");
        for (; mLogged < logs.size(); mLogged++) {
            System.out.println("  log: " + logs.get(mLogged).msg);
        }
        List<NativeRuntime.Call> calls = NativeRuntime.calls();
        for (; mPrinted < calls.size(); mPrinted++) {
            System.out.println("  native: " + calls.get(mPrinted));
        }
    }
}
