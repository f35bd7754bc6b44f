/*
 * Exercises OMNativeUtil's helpers for opening URLs and system settings screens, vibrating,
 * looking up a package's data directory and assets, and throwing a wrapped test exception. setUp
 * installs the host stubs, launches OMActivity from the package's launch intent and makes a fresh
 * OMNativeUtil. Each test then reads the intents it expects to be started from that activity's
 * shadow.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.jalsator.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private Application mApp;
    private OMActivity mActivity;
    private OMNativeUtil mUtil;

    @Before
    public void setUp() {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before any helper is called.
        mActivity = Robolectric.buildActivity(OMActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup().get();
        mUtil = new OMNativeUtil();
    }

    @Test
    public void urlsOpenOnlyWhereSomethingHandlesThem() {
        shadowOf(mApp).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the https view intent gets a resolver, so it is the one URL both checks are
        // expected to accept.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(view, browser);

        // A null URL is expected to give false rather than an exception.
        assertFalse(mUtil.canOpenURL(null));
        assertFalse(mUtil.openURL(null));
        assertFalse(mUtil.canOpenURL("nothing://handles"));
        assertFalse(mUtil.openURL("nothing://handles"));
        assertTrue(mUtil.canOpenURL("https://example.org/a"));
        assertTrue(mUtil.openURL("https://example.org/a"));
        // openURL must really start the view intent with the exact URI, not only report true.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/a"), started.getData());
    }

    @Test
    public void systemSettingsOpen() {
        // Activity checks are off here, so the settings intents start even though no settings app
        // is registered.
        assertTrue(mUtil.openSystemSettings());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertTrue(mUtil.openAppSystemSettings());
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.jalsator.runtime"), started.getData());

        // Once checks are on, neither settings action resolves in the test package manager, and
        // both helpers must report false instead of throwing.
        shadowOf(mApp).checkActivities(true);
        assertFalse(mUtil.openSystemSettings());
        assertFalse(mUtil.openAppSystemSettings());
    }

    @Test
    public void vibrates() {
        mUtil.vibrate();
        // The vibrator comes from the context OMApplication holds, which is where the helper is
        // expected to vibrate.
        Vibrator vibrator = (Vibrator) OMApplication.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void packageLookups() {
        assertEquals(mApp.getApplicationInfo().dataDir, mUtil.dataPathForPackageKey("com.jalsator.runtime"));
        assertNull(mUtil.dataPathForPackageKey("org.example.unknown"));
        assertNotNull(mUtil.getAssetManager("com.jalsator.runtime"));
        assertNull(mUtil.getAssetManager("org.example.unknown"));
        assertTrue(mUtil.hasBundledRuntime());
    }

    @Test
    public void testExceptionCarriesItsCause() {
        try {
            mUtil.throwTestException();
            fail();
        } catch (IllegalStateException e) {
            // assertSame on the class demands exactly ArithmeticException as the cause, so a
            // subclass would fail.
            assertSame(ArithmeticException.class, e.getCause().getClass());
        }
    }
}
