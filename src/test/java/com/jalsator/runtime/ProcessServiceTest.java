/*
 * Tests OMProcessServiceHelper.start. It binds a free process-service slot, a component named
 * JALSATOR_PROCESSSERVICE_ID plus its index, and spawns native main there. It reports the handler
 * and the pid, or -1, through nativeOnProcessCreate, and reports the handler through
 * nativeOnProcessDestroy once main ends. setUp loads the application, binds OMProcessService0 for
 * a binder whose killable() shows whether main still runs, and clears recorded native calls and
 * bind flags. serve() and process() fake each slot's service, and await() polls because results
 * arrive from other threads. The tests behave as if there are three slots.
 */
package com.jalsator.runtime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessServiceTest.ShadowBindFlags.class)
public class ProcessServiceTest {
    /** Android's bindService, which also records the flags of every bind. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindFlags extends ShadowContextImpl {
        /**
         * Static so the shadow instance and the test see the same list; setUp clears it before
         * each test.
         */
        static final List<Integer> FLAGS = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            FLAGS.add(flags);
            // Delegates to Robolectric's own bindService so bindings still resolve as configured.
            return super.bindService(intent, connection, flags);
        }
    }

    private Application app;
    private OMIProcessService binder;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // start needs the application loaded; ProcessServiceUnloadedTest shows it throws
        // IllegalStateException otherwise.
        OMApplication.loadApplication(app, OMApplication.class.getClassLoader(), null);
        binder = OMIProcessService.Stub.asInterface(Robolectric.setupService(OMProcessService0.class).onBind(null));
        shadowOf(app).clearStartedServices();
        NativeRuntime.clear();
        ShadowBindFlags.FLAGS.clear();
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, until count calls are recorded. It then
     * returns whatever exists, so a shortfall fails the caller's assertion instead of hanging.
     */
    private static List<NativeRuntime.Call> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && NativeRuntime.callsTo(name).size() < count; i++) {
            Thread.sleep(10);
        }
        return NativeRuntime.callsTo(name);
    }

    /**
     * Ends native main through the stub and waits the same way until the service reports killable,
     * asserting that it did.
     */
    private void endMain() throws Exception {
        NativeRuntime.endMain();
        for (int i = 0; i < 1000 && !binder.killable(); i++) {
            Thread.sleep(10);
        }
        assertTrue(binder.killable());
    }

    @Test
    public void startSpawnsNativeMainWithItsDescriptorsAndItsEndStopsIt() throws Exception {
        File file = new File(app.getCacheDir(), "input");
        Files.write(file.toPath(), new byte[] {2});
        ParcelFileDescriptor open = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Handler 7 with priority 0; the second descriptor, Integer.MAX_VALUE, is not an open one.
        OMProcessServiceHelper.start(7L, 0, true, new int[] {open.getFd(), Integer.MAX_VALUE}, new byte[] {1});
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The newest bound connection is the one this start made, and it must be unbound once main
        // ends.
        ServiceConnection connection = bound.get(bound.size() - 1);
        // The connection callback runs on the main looper, so spawning begins only after idling.
        shadowOf(getMainLooper()).idle();
        // Under Robolectric the slot's service runs in this process, so the reported pid is this
        // process's own.
        assertArrayEquals(new Object[] {7L, Process.myPid()}, await("nativeOnProcessCreate", 1).get(0).args);
        assertArrayEquals(new byte[] {1}, (byte[]) NativeRuntime.callsTo("nativeStart").get(0).args[1]);
        // Native main gets a descriptor of its own on the same file, and -1 where a number was bad.
        int[] fds = (int[]) NativeRuntime.callsTo("nativeStart").get(0).args[0];
        assertEquals(-1, fds[1]);
        assertTrue(fds[0] != open.getFd());
        // The descriptor's /proc/self/fd link must name the same file, so it is a duplicate rather
        // than the caller's number reused.
        assertEquals(file.getCanonicalPath(), Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fds[0])).toString());
        assertFalse(binder.killable());
        endMain();
        assertArrayEquals(new Object[] {7L}, await("nativeOnProcessDestroy", 1).get(0).args);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /** What bindService hands back for each slot's service. */
    private void serve(IBinder... binders) {
        // For slot i, a bind intent to the component named by JALSATOR_PROCESSSERVICE_ID plus i
        // connects to binders[i].
        for (int i = 0; i < binders.length; i++) {
            ComponentName name = new ComponentName(app, OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + i);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binders[i]);
        }
    }

    /**
     * A service process of its own, as each slot is on Android: its spawn answers its pid, or dies;
     * a native main that ends at once calls done before spawn returns.
     */
    private static IBinder process(int pid, boolean endsAtOnce) {
        return new OMIProcessService.Stub() {
            @Override
            public int spawn(OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data)
                    throws RemoteException {
                // A negative pid makes spawn throw DeadObjectException, as a call into a dead
                // process does.
                if (pid < 0) {
                    throw new DeadObjectException();
                }
                if (endsAtOnce) {
                    // done() runs before spawn returns, so the helper learns that main ended
                    // before it has the pid.
                    cb.done();
                }
                return pid;
            }

            @Override
            public void indirectSpawnResult(long token, int result) {
            }

            @Override
            public boolean killable() {
                return true;
            }
        };
    }

    @Test
    public void slotsRunOutAndAProcessThatDiesDuringSpawnFreesItsSlotOnce() throws Exception {
        // All three slots answer with a process that dies during spawn; start 1 binds slot 0.
        IBinder dead = process(-1, false);
        serve(dead, dead, dead);
        OMProcessServiceHelper.start(1L, 0, true, null, null);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Object[] {1L, -1}, await("nativeOnProcessCreate", 1).get(0).args);
        // The disconnect that follows the death must not free the slot a second time.
        connection.onServiceDisconnected(new ComponentName(app, OMProcessService0.class));

        serve(process(100, false), process(101, false), process(102, false));
        for (int i = 2; i <= 5; i++) {
            // Handlers 2 to 5 get priorities 1, 0, -1 and -2. With priority 0, starts 1 and 3 bind
            // with BIND_AUTO_CREATE alone; priority 1 adds BIND_WAIVE_PRIORITY and -1 adds
            // BIND_IMPORTANT. Handler 5 finds no free slot and does not bind, so only four flags
            // are recorded.
            OMProcessServiceHelper.start(i, 3 - i, true, null, null);
        }
        assertEquals(Arrays.asList(Context.BIND_AUTO_CREATE, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY,
                Context.BIND_AUTO_CREATE, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT), ShadowBindFlags.FLAGS);
        shadowOf(getMainLooper()).idle();
        List<NativeRuntime.Call> created = await("nativeOnProcessCreate", 5);
        // Handler 5's -1 comes second because a start with no free slot reports at once. Handlers
        // 2 to 4 report from other threads after idling, in no fixed order, hence the sets.
        assertArrayEquals(new Object[] {5L, -1}, created.get(1).args);
        HashSet<Object> handlers = new HashSet<>();
        HashSet<Object> pids = new HashSet<>();
        for (NativeRuntime.Call call : created.subList(2, 5)) {
            handlers.add(call.args[0]);
            pids.add(call.args[1]);
        }
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L, 4L)), handlers);
        assertEquals(new HashSet<>(Arrays.asList(100, 101, 102)), pids);
        assertTrue(NativeRuntime.callsTo("nativeOnProcessDestroy").isEmpty());
    }

    @Test
    public void aNativeMainThatEndsBeforeSpawnReturnsFreesItsSlot() throws Exception {
        serve(process(100, true), process(101, true), process(102, true));
        // Four starts on three slots, so the fourth finds a slot only if an earlier main that
        // ended at once freed its own.
        for (int i = 1; i <= 4; i++) {
            OMProcessServiceHelper.start(i, 0, true, null, null);
            shadowOf(getMainLooper()).idle();
            assertArrayEquals(new Object[] {(long) i}, await("nativeOnProcessDestroy", i).get(i - 1).args);
        }
    }

    @Test
    public void failedBindGivesMinusOneAndFreesTheSlot() {
        for (int i = 0; i < 3; i++) {
            shadowOf(app).declareComponentUnbindable(
                    new ComponentName(app, OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + i));
        }
        for (int i = 0; i < 4; i++) {
            OMProcessServiceHelper.start(i, 0, true, null, null);
            // -1 is reported during start itself, with no looper idle or polling.
            assertArrayEquals(new Object[] {(long) i, -1}, NativeRuntime.callsTo("nativeOnProcessCreate").get(i).args);
        }
        // The fourth start still binds, which shows each failed bind released its slot.
        assertEquals(4, ShadowBindFlags.FLAGS.size());
    }
}
