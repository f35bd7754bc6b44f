/*
 * Tests the application-level helpers of OMApplication against a fully set up OMActivity. It
 * covers environment variables taken from the launch intent's extras, running tasks on the main
 * thread, swapping in a surface view, forwarding intents to native code, and finding the
 * application library either in the native library directory or inside an OBB whose hash is
 * checked. setUp starts the activity and then clears the recorded native calls, so each test sees
 * only its own calls.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private ActivityController<OMActivity> mController;

    @Before
    public void setUp() {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("env1", "JALSATOR_A=1").putExtra("envB", "JALSATOR_B=2").putExtra("other", "X=3");
        mController = Robolectric.buildActivity(OMActivity.class, launch).setup();
        // Cleared after setup so that calls made while the activity started don't count in later
        // assertions.
        NativeRuntime.clear();
    }

    /** A zip of name, content pairs, stored uncompressed as aapt stores assets. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes("UTF-8");
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(entries[i]);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws a ZipException. Storing also keeps each entry's bytes at
                // a fixed offset that an AssetFileDescriptor can point to.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void environmentComesFromTheLaunchIntentsEnvExtras() {
        assertEquals(Set.of("JALSATOR_A=1", "JALSATOR_B=2"), Set.of(OMApplication.getBundleEnvironmentVars()));
    }

    @Test
    public void runOnMainThreadRunsAtOnceOnlyOnTheMainThread() throws Exception {
        List<Thread> ran = new ArrayList<>();
        // Called on the test thread, which Robolectric runs as the main thread, so the task runs
        // before the call returns.
        OMApplication.runOnMainThread(() -> ran.add(Thread.currentThread()));
        assertEquals(1, ran.size());
        Thread other = new Thread(() -> OMApplication.runOnMainThread(() -> ran.add(Thread.currentThread())));
        other.start();
        other.join();
        // From another thread the task is only posted, so nothing has run until the main looper is
        // idled.
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Both entries are the test thread, because the posted task ran on the main thread and not
        // on the thread that posted it.
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), ran);
    }

    @Test
    public void takeSurfaceSetsANewSurfaceViewOnlyWithAnActivity() {
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        View before = content.getChildAt(0);
        OMApplication.takeSurface();
        assertTrue(content.getChildAt(0) instanceof OMSurfaceView);
        assertNotSame(before, content.getChildAt(0));
        // Taking the surface must also clear the window's decor background.
        assertNull(mController.get().getWindow().getDecorView().getBackground());
        mController.pause().stop().destroy();
        // After destroy there is no activity, so the call only logs, and the last "jalsator" log
        // entry is checked.
        OMApplication.takeSurface();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("jalsator");
        assertEquals("takeSurface() called without an activity. Ignoring", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void onlyIntentsOtherThanTheLaunchIntentGoToTheApp() {
        // The launch intent itself, passed with true, must not reach native code.
        OMApplication.handleIntent(OMApplication.getLaunchIntent(), true);
        assertEquals(0, NativeRuntime.callsTo("_handleIntent").size());
        Intent other = new Intent(Intent.ACTION_VIEW);
        OMApplication.handleIntent(other, false);
        // Any other intent reaches _handleIntent with the intent and the flag unchanged.
        assertArrayEquals(new Object[] {other, false}, NativeRuntime.callsTo("_handleIntent").get(0).args);
    }

    @Test
    public void applicationLibraryIsInTheNativeLibraryDirectoryElseInTheVerifiedObb() throws Exception {
        Context context = OMApplication.getApplicationContext();
        ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        assertEquals(info.nativeLibraryDir + "/libjalsator_app.so", OMApplication.getApplicationLibraryPath());

        // Pointing nativeLibraryDir at the cache directory, where no library exists, forces the
        // lookup into the OBB.
        info.nativeLibraryDir = context.getCacheDir().getPath();
        String lib = "lib/" + Build.CPU_ABI + "/libjalsator_app.so";
        // The OBB holds the library for the current ABI, an entry whose name climbs out with "..",
        // and an asset. Only the first may be extracted.
        byte[] obb = zip(lib, "ELF", "lib/../../escaped.so", "x", "assets/readme", "z");
        // The SHA-1 of the real OBB, written as 40 lowercase hex digits, is shipped as the asset
        // main.sha1.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(obb)));
        File assets = new File(context.getCacheDir(), "assets.zip");
        Files.write(assets.toPath(), zip("assets/main.sha1", sha1 + "\n"));
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), assets.getPath());
        // The OBB sits under Android/obb, named main.1.<package>.obb. Extraction is expected in
        // obb/lib-1 under the files directory.
        File obbFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.jalsator.runtime/main.1.com.jalsator.runtime.obb");
        obbFile.getParentFile().mkdirs();
        File libs = new File(context.getFilesDir(), "obb/lib-1");

        // An OBB whose hash doesn't match must give null and leave no extraction directory behind.
        Files.write(obbFile.toPath(), zip(lib, "BAD", "lib/" + Build.CPU_ABI + "/libstale.so", "x"));
        assertNull(OMApplication.getApplicationLibraryDirectory());
        assertFalse(libs.exists());

        Files.write(obbFile.toPath(), obb);
        // With matching content the result is the ABI subdirectory of obb/lib-1.
        assertEquals(new File(libs, Build.CPU_ABI).getPath(), OMApplication.getApplicationLibraryDirectory());
        assertEquals(List.of(Build.CPU_ABI), List.of(libs.list()));
        // lib.substring(4) drops "lib/", leaving "<abi>/libjalsator_app.so" inside the extraction
        // directory.
        assertEquals("ELF", new String(Files.readAllBytes(new File(libs, lib.substring(4)).toPath()), "UTF-8"));
        // Only the library is extracted. The asset is skipped, and the climbing entry writes
        // nothing outside, so escaped.so must not appear.
        assertEquals(List.of("libjalsator_app.so"), List.of(new File(libs, Build.CPU_ABI).list()));
        assertFalse(new File(context.getFilesDir(), "escaped.so").exists());
    }
}
