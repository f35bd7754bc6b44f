package com.jalsator.runtime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessServiceTest.ShadowBindFlags.class)
public class ProcessServiceTest {
    /** Android's bindService, which also records the flags of every bind. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindFlags extends ShadowContextImpl {
        static final List<Integer> FLAGS = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            FLAGS.add(flags);
            return super.bindService(intent, connection, flags);
        }
    }

    private Application app;
    private OMIProcessService binder;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        OMApplication.loadApplication(app, OMApplication.class.getClassLoader(), null);
        binder = OMIProcessService.Stub.asInterface(Robolectric.setupService(OMProcessService0.class).onBind(null));
        shadowOf(app).clearStartedServices();
        NativeRuntime.clear();
        ShadowBindFlags.FLAGS.clear();
    }

    private static List<NativeRuntime.Call> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && NativeRuntime.callsTo(name).size() < count; i++) {
            Thread.sleep(10);
        }
        return NativeRuntime.callsTo(name);
    }

    private void endMain() throws Exception {
        NativeRuntime.endMain();
        for (int i = 0; i < 1000 && !binder.killable(); i++) {
            Thread.sleep(10);
        }
        assertTrue(binder.killable());
    }

    @Test
    public void startSpawnsNativeMainAndItsEndStopsIt() throws Exception {
        OMProcessServiceHelper.start(7L, 0, true, null, new byte[] {1});
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        ServiceConnection connection = bound.get(bound.size() - 1);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Object[] {7L, Process.myPid()}, await("nativeOnProcessCreate", 1).get(0).args);
        assertArrayEquals(new byte[] {1}, (byte[]) NativeRuntime.callsTo("nativeStart").get(0).args[1]);
        assertFalse(binder.killable());
        endMain();
        assertArrayEquals(new Object[] {7L}, await("nativeOnProcessDestroy", 1).get(0).args);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void slotsRunOutAndFailedSpawnsFreeTheirs() throws Exception {
        for (int i = 1; i <= 4; i++) {
            OMProcessServiceHelper.start(i, 2 - i, true, null, null);
        }
        assertEquals(Arrays.asList(Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY, Context.BIND_AUTO_CREATE,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT), ShadowBindFlags.FLAGS);
        HashSet<ComponentName> bound = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            bound.add(shadowOf(app).getNextStartedService().getComponent());
        }
        assertEquals(new HashSet<>(Arrays.asList(new ComponentName(app, OMProcessService0.class),
                new ComponentName(app, OMProcessService1.class), new ComponentName(app, OMProcessService2.class))), bound);
        shadowOf(getMainLooper()).idle();
        await("nativeOnProcessCreate", 4);
        for (int i = 5; i <= 7; i++) {
            OMProcessServiceHelper.start(i, 0, true, null, null);
        }
        assertEquals(5, ShadowBindFlags.FLAGS.size());
        shadowOf(getMainLooper()).idle();
        List<String> created = new ArrayList<>();
        for (NativeRuntime.Call call : await("nativeOnProcessCreate", 7)) {
            created.add(call.args[0] + ":" + call.args[1]);
        }
        assertEquals(Arrays.asList("4:-1", "1:" + Process.myPid(), "2:-1", "3:-1", "7:-1", "5:-1", "6:-1"), created);
        endMain();
        assertEquals(1, await("nativeOnProcessDestroy", 1).size());
        assertArrayEquals(new Object[] {1L}, NativeRuntime.callsTo("nativeOnProcessDestroy").get(0).args);
    }

    @Test
    public void failedBindGivesMinusOneAndFreesTheSlot() {
        for (int i = 0; i < 3; i++) {
            shadowOf(app).declareComponentUnbindable(
                    new ComponentName(app, OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + i));
        }
        for (int i = 0; i < 4; i++) {
            OMProcessServiceHelper.start(i, 0, true, null, null);
            assertArrayEquals(new Object[] {(long) i, -1}, NativeRuntime.callsTo("nativeOnProcessCreate").get(i).args);
        }
        assertEquals(4, ShadowBindFlags.FLAGS.size());
    }

    @Test
    public void spawnThatThrowsGivesMinusOneAndLaterSpawnsStillRun() throws Exception {
        IBinder dead = new OMIProcessService.Stub() {
            @Override
            public int spawn(OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data)
                    throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public void indirectSpawnResult(long token, int result) {
            }

            @Override
            public boolean killable() {
                return true;
            }
        };
        for (Class<?> service : Arrays.asList(OMProcessService0.class, OMProcessService1.class, OMProcessService2.class)) {
            ComponentName name = new ComponentName(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, dead);
        }
        OMProcessServiceHelper.start(1L, 0, true, null, null);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Object[] {1L, -1}, await("nativeOnProcessCreate", 1).get(0).args);
        Host.install();
        OMProcessServiceHelper.start(2L, 0, true, null, null);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Object[] {2L, Process.myPid()}, await("nativeOnProcessCreate", 2).get(1).args);
        endMain();
    }

    @Test
    public void serviceIsNotStickyAndNotRebound() {
        Service service = Robolectric.setupService(OMProcessService1.class);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertFalse(service.onUnbind(new Intent()));
    }

    @Test
    public void creationReportedBeforeTheWaitEndsItAtOnce() throws Exception {
        Field instance = Class.forName(OMProcessServiceHandler.class.getName() + "$LazyHolder").getDeclaredField("INSTANCE");
        Method wait = OMProcessServiceHandler.class.getDeclaredMethod("waitUninterruptibly", long.class, TimeUnit.class);
        instance.setAccessible(true);
        wait.setAccessible(true);
        OMProcessServiceHandler.setCreationResult(true);
        long start = System.nanoTime();
        wait.invoke(instance.get(null), 20L, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }
}
