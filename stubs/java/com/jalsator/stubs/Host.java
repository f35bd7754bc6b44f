/*
 * Stand-in for Android's part of a run, which Robolectric leaves to the test: what the system sets
 * on install (the native library directory, the process id, the package of this uid) and the
 * binders that bindService hands back for the app's own services.
 */
package com.jalsator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.jalsator.runtime.OMProcessService0;
import com.jalsator.runtime.OMProcessService1;
import com.jalsator.runtime.OMProcessService2;
import com.jalsator.runtime.security.SecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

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
        bind(app, SecService.class);
        bind(app, OMProcessService0.class);
        bind(app, OMProcessService1.class);
        bind(app, OMProcessService2.class);
    }

    /** Creates the service and hands its binder to whoever binds it, as Android would. */
    private static void bind(Application app, Class<? extends Service> serviceClass) {
        ComponentName component = new ComponentName(app, serviceClass);
        Intent intent = new Intent().setComponent(component);
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }
}
