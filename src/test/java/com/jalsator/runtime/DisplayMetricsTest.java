/*
 * Checks the display metrics and rotation that OMNativeUtil reports, using a shadowed default
 * display whose real size differs from the app size by the system bars. Both portrait and
 * landscape must report the app width and height. A later change to the app width alone shows that
 * the metrics follow that width.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.Surface;

import com.jalsator.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** Alone in its JVM: OMApplication keeps the first test's context, whose display later tests can't change. */
@RunWith(RobolectricTestRunner.class)
public class DisplayMetricsTest {
    @Test
    public void displayMetricsLeaveOutTheSystemBarsOnTheLongSide() {
        Host.install();
        Robolectric.buildActivity(OMActivity.class).setup();
        OMNativeUtil util = new OMNativeUtil();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(1920);
        display.setWidth(1080);
        display.setHeight(1794);
        // The real height is 1920 and the app height 1794, so the 126 pixels of bars come off the
        // height and 1080 by 1794 is reported.
        DisplayMetrics metrics = util.getDisplayMetrics();
        assertEquals(1080, metrics.widthPixels);
        assertEquals(1794, metrics.heightPixels);
        assertEquals(Surface.ROTATION_0, util.getRotation());

        // Turned by 90 degrees the long side is the width, so the bars now come off it: 1794 by
        // 1080 is expected.
        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        display.setWidth(1794);
        display.setHeight(1080);
        metrics = util.getDisplayMetrics();
        assertEquals(1794, metrics.widthPixels);
        assertEquals(1080, metrics.heightPixels);
        assertEquals(Surface.ROTATION_90, util.getRotation());

        // When the app width is set equal to the real width, the metrics must report 1920 as given
        // instead of taking bars off it.
        display.setWidth(1920);
        metrics = util.getDisplayMetrics();
        assertEquals(1920, metrics.widthPixels);
    }
}
