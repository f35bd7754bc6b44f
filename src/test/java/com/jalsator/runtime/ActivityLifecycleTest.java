/*
 * Drives OMActivity through Robolectric lifecycle sequences and checks what reaches the native
 * side, as recorded by the NativeRuntime stub, along with the error entries logged under the
 * "jalsator" tag. Each test starts through launch, which clears the recorded calls after setup, so
 * assertions see only calls made by later steps. The tests cover restart and rotation, delivery of
 * a new intent, a second activity created while the first is still alive, routing of activity
 * results, and permission requests.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {
    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Launches with the package's own launch intent. Clearing after setup drops the calls made
     * during creation.
     */
    private static ActivityController<OMActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsator.runtime");
        ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, intent).setup();
        NativeRuntime.clear();
        return controller;
    }

    /**
     * Counts error-level log entries under the "jalsator" tag whose message contains part.
     */
    private static int errors(String part) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            count += item.type == Log.ERROR && item.msg.contains(part) ? 1 : 0;
        }
        return count;
    }

    /**
     * The first child of the content frame, which these tests cast to the activity's
     * OMSurfaceView.
     */
    private static View content(ActivityController<OMActivity> controller) {
        return ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void callbacksBeyondTheStartHaveHandlersAndARotationReachesNativeLayout() {
        ActivityController<OMActivity> controller = launch();
        // Low memory, state save and restore, and restart must each find a handler, so neither
        // error text may be logged.
        controller.get().onLowMemory();
        controller.saveInstanceState(new Bundle()).pause().stop();
        assertFalse(OMActivityLifecycleHandler.hasActivityResumed());
        controller.restart().restoreInstanceState(new Bundle()).resume();
        assertTrue(OMActivityLifecycleHandler.hasActivityResumed());
        assertEquals(0, errors("Unknown activity event handler") + errors("Couldn't call"));

        // Switching to landscape and idling the main looper lets the layout pass run. The last
        // recorded nativeOnGlobalLayout call must then have its third argument larger than its
        // fourth.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        List<NativeRuntime.Call> layouts = NativeRuntime.callsTo("nativeOnGlobalLayout");
        Object[] frame = layouts.get(layouts.size() - 1).args;
        assertTrue("landscape frame", (Integer) frame[2] > (Integer) frame[3]);
    }

    @Test
    public void newIntentGoesToTheAppAtTheNextResumeOnce() {
        ActivityController<OMActivity> controller = launch();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An intent delivered while paused must not reach _handleIntent before the next resume.
        // The second resume must not deliver it again, so exactly one call is recorded, with the
        // intent and true.
        controller.pause().newIntent(intent);
        assertEquals(0, NativeRuntime.callsTo("_handleIntent").size());
        controller.resume().pause().resume();
        List<NativeRuntime.Call> calls = NativeRuntime.callsTo("_handleIntent");
        assertEquals(1, calls.size());
        assertArrayEquals(new Object[] {intent, true}, calls.get(0).args);
    }

    @Test
    public void secondCreateRelaunchesAndOnlyTheCurrentActivityIsCleared() {
        ActivityController<OMActivity> first = launch();
        OMApplication.takeSurface();
        OMSurfaceView firstSurface = (OMSurfaceView) content(first);
        firstSurface.surfaceCreated(firstSurface.getHolder());
        first.pause();
        // A second activity is created while the first is only paused. It gets its own surface,
        // and its intent is the first one handed to _handleIntent after launch cleared the record.
        ActivityController<OMActivity> second = Robolectric.buildActivity(OMActivity.class, new Intent()).setup();
        OMSurfaceView secondSurface = (OMSurfaceView) content(second);
        assertNotSame(firstSurface, secondSurface);
        assertSame(second.get().getIntent(), NativeRuntime.callsTo("_handleIntent").get(0).args[0]);
        secondSurface.surfaceCreated(secondSurface.getHolder());
        // Tearing down the first activity's surface after the second has taken over must not
        // report nativeOnSurfaceDestroyed. dispatchOnPreDraw returning false shows that the second
        // activity's drawing is still held.
        first.stop();
        firstSurface.surfaceDestroyed(firstSurface.getHolder());
        first.destroy();
        assertFalse("drawing held", second.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw());
        assertEquals(0, NativeRuntime.callsTo("nativeOnSurfaceDestroyed").size());
        second.pause().resume();
        assertSame(secondSurface, content(second));
        assertSame(second.get(), OMActivityLifecycleHandler.getActivity());
        // Once the last activity is destroyed there is no current activity, so
        // startActivityForResult must throw IllegalStateException.
        second.pause().stop().destroy();
        assertNull(OMActivityLifecycleHandler.getActivity());
        try {
            OMActivityLifecycleHandler.startActivityForResult(new Intent(Intent.ACTION_PICK), 1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void activityResultsReachTheirHandlerOnce() {
        ShadowActivity activity = shadowOf(launch().get());
        final List<Object> got = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_PICK);
        Intent send = new Intent(Intent.ACTION_SEND);
        // One request carries a callback and the other a request code of its own; the two must be
        // given different codes.
        OMActivityLifecycleHandler.startActivityForResult((resultCode, data) -> got.addAll(List.of(resultCode, data)), pick);
        OMActivityLifecycleHandler.startActivityForResult(send, 42);
        ShadowActivity.IntentForResult sent = activity.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult picked = activity.getNextStartedActivityForResult();
        assertSame(pick, picked.intent);
        assertSame(send, sent.intent);
        assertTrue(picked.requestCode != sent.requestCode);

        Intent sendResult = new Intent();
        Intent pickResult = new Intent();
        // Each result is delivered once: the callback request gets RESULT_CANCELED with
        // pickResult, and the coded request goes to nativeOnActivityResult with the result, the
        // data and 42. The two replays of used codes and the unknown code -5 each log "no handler
        // registered", which gives three errors.
        activity.receiveResult(send, Activity.RESULT_OK, sendResult);
        activity.receiveResult(pick, Activity.RESULT_CANCELED, pickResult);
        activity.callOnActivityResult(picked.requestCode, Activity.RESULT_OK, null);
        activity.callOnActivityResult(sent.requestCode, Activity.RESULT_OK, null);
        activity.callOnActivityResult(-5, Activity.RESULT_OK, null);
        List<NativeRuntime.Call> calls = NativeRuntime.callsTo("nativeOnActivityResult");
        assertEquals(1, calls.size());
        assertArrayEquals(new Object[] {Activity.RESULT_OK, sendResult, 42}, calls.get(0).args);
        assertEquals(List.of(Activity.RESULT_CANCELED, pickResult), got);
        assertEquals(3, errors("no handler registered"));
    }

    @Test
    public void permissionRequestAndItsResult() {
        OMActivity activity = launch().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The request code and permissions pass unchanged to the activity, and the result reaches
        // native with the same three arguments.
        OMPermissionsManager.requestPermissions(permissions, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        int[] grants = {0};
        activity.onRequestPermissionsResult(7, permissions, grants);
        assertArrayEquals(new Object[] {7, permissions, grants}, NativeRuntime.callsTo("nativeOnRequestPermissionsResult").get(0).args);
    }
}
