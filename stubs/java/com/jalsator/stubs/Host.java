/*
 * Stand-in for Android's part of a run, which Robolectric leaves to the test: what the system sets
 * on install (the native library directory, the process id, the package of this uid), the binders
 * that bindService hands back for the app's own services, an unbind that calls no
 * onServiceDisconnected, as on Android, and ParcelFileDescriptor's raw descriptor numbers.
 */
package com.jalsator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.jalsator.runtime.OMProcessService0;
import com.jalsator.runtime.OMProcessService1;
import com.jalsator.runtime.OMProcessService2;
import com.jalsator.runtime.security.SecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Host {
    private Host() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String nativeLibraryDir = new File(System.getProperty("jalsator.nativeLibraryDir", "target/native-libs")).getAbsolutePath();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = nativeLibraryDir;
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        shadowOf(pm).setNameForUid(Process.myUid(), app.getPackageName());
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bind(app, SecService.class);
        bind(app, OMProcessService0.class);
        bind(app, OMProcessService1.class);
        bind(app, OMProcessService2.class);
    }

    /**
     * Robolectric plays only file-backed ParcelFileDescriptors: fromFd and detachFd, which work on
     * raw numbers, are Android's part here.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowRawParcelFileDescriptor extends ShadowParcelFileDescriptor {
        /** Descriptors handed to native code, which owns them from then on: kept from being closed. */
        private static final List<ParcelFileDescriptor> sDetached = new ArrayList<>();

        @RealObject
        private ParcelFileDescriptor realObject;

        /** As dup does: a new descriptor, with the same access, on what fd is open on. */
        @Implementation
        protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
            Path info = Paths.get("/proc/self/fdinfo/" + fd);
            if (!Files.exists(info)) {
                throw new IOException("Bad file descriptor " + fd);
            }
            String flags = Files.readAllLines(info).stream().filter(line -> line.startsWith("flags:")).findFirst().get();
            // fdinfo writes flags in octal, and the access mode is the low two bits: flags 02 give
            // 2, read-write.
            boolean readOnly = (Integer.parseInt(flags.substring(6).trim(), 8) & 3) == 0;
            // Unlike dup on Android, this reopens the file, so its offset is its own and a
            // write-only descriptor comes back read-write.
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd),
                    readOnly ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Implementation
        protected int detachFd() {
            synchronized (sDetached) {
                sDetached.add(realObject);
            }
            return getFd();
        }

        /** As on Android, closing a detached descriptor leaves it to native code. */
        @Implementation
        @Override
        protected void close() throws IOException {
            synchronized (sDetached) {
                if (sDetached.contains(realObject)) {
                    return;
                }
            }
            super.close();
        }
    }

    /** Creates the service and hands its binder to whoever binds it, as Android would. */
    private static void bind(Application app, Class<? extends Service> serviceClass) {
        ComponentName component = new ComponentName(app, serviceClass);
        Intent intent = new Intent().setComponent(component);
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }
}
