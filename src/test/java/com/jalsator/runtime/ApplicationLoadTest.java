/*
 * Loads the app with the runtime disabled and checks that only two native libraries are loaded, in
 * this order, before the selector table asset is handed to native code through environment
 * variables. The asset and the extra-library metadata are set up beforehand, so the assertions
 * also show that the extra library is not loaded.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Loads the app as a process service does, in a process where nothing loaded it before. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoadTest {
    @Test
    public void loadWithoutRuntimeStopsAfterSystemAndHandsOverTheSelectorTable() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        File assets = new File(app.getCacheDir(), "assets.zip");
        Files.write(assets.toPath(), ApplicationTest.zip("assets/objc_selector_table", "selectors"));
        // addAssetPath is not public API, so it is reached by reflection. The zip's entry is
        // stored uncompressed, which openFd needs before it can hand out a descriptor later.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), assets.getPath());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.jalsator.app.library.extra", "game");

        OMApplication.loadApplication(app, OMApplication.class.getClassLoader(), null,
                OMApplication.ApplicationLoadingOption.DISABLE_RUNTIME);
        List<Object> loaded = new ArrayList<>();
        // Argument 2 of each recorded faultyLoad call is the library name, and the list keeps the
        // order of the loads.
        for (NativeRuntime.Call call : NativeRuntime.callsTo("faultyLoad")) {
            loaded.add(call.args[2]);
        }
        assertEquals(List.of("libc++_shared.so", "libSystem_jalsator.so"), loaded);

        AssetFileDescriptor fd = app.getAssets().openFd("objc_selector_table");
        String[] env = OMApplication.getBundleEnvironmentVars();
        assertEquals(2, env.length);
        // Only the leading digits of the hash are dropped, unchecked. What remains must be the
        // asset's offset inside the zip and its length, which is 9 bytes for "selectors".
        assertEquals("/" + fd.getStartOffset() + "/9", env[0].replaceFirst("^JALSATOR_SELECTOR_HASH=\\d+", ""));
        assertEquals("JALSATOR_SELECTOR_CACHE_DIR=" + app.getCacheDir(), env[1]);
    }
}
