/*
 * Checks, with nothing loaded, that start refuses to run. It also checks that a spawn on
 * OMProcessService2 loads only the first two libraries, starts native main and calls done when
 * main ends.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProcessServiceUnloadedTest {
    @Test
    public void startThrowsUntilLoadedAndSpawnLoadsWithoutRuntime() throws Exception {
        Host.install();
        // Nothing has loaded the application in this test, so start must throw.
        assertThrows(IllegalStateException.class, () -> OMProcessServiceHelper.start(1L, 0, false, null, null));
        OMIProcessService binder =
                OMIProcessService.Stub.asInterface(Robolectric.setupService(OMProcessService2.class).onBind(null));
        CountDownLatch done = new CountDownLatch(1);
        Thread.currentThread().interrupt(); // spawn waits for creation through an interrupt
        // The service runs in this process, so spawn returns this process's pid; loadRuntime is
        // false and the single descriptor is null.
        assertEquals(Process.myPid(), binder.spawn(new OMIProcessServiceCallback.Stub() {
            @Override
            public void done() {
                done.countDown();
            }

            @Override
            public void indirectSpawn(long token, int status, boolean sandbox, ParcelFileDescriptor[] fds, byte[] env) {
            }
        }, false, new ParcelFileDescriptor[] {null}, null));
        // The interrupt is still pending after spawn; interrupted() also clears it so it cannot
        // disturb the wait below.
        assertTrue(Thread.interrupted());
        List<Object> libraries = new ArrayList<>();
        for (NativeRuntime.Call call : NativeRuntime.callsTo("faultyLoad")) {
            libraries.add(call.args[2]);
        }
        assertEquals(Arrays.asList("libc++_shared.so", "libSystem_jalsator.so"), libraries);
        // A null descriptor reaches native main as -1.
        assertArrayEquals(new int[] {-1}, (int[]) NativeRuntime.callsTo("nativeStart").get(0).args[0]);
        NativeRuntime.endMain();
        // Ending native main must call done on the callback within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
