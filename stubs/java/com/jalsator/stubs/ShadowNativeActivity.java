/*
 * Stand-in for Android's native-activity glue. NativeActivity.onCreate casts the class loader to
 * dalvik's BaseDexClassLoader and loads the app's native code, which cannot happen on the JVM: here
 * onCreate runs Activity's own onCreate and registers the activity as its window's global-layout
 * listener, as NativeActivity.onCreate does; the glue's own layout report to native code is void.
 */
package com.jalsator.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // NativeActivity also sets a content view and takes the surface and input queue.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        realActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(realActivity);
    }

    @Implementation
    protected void onGlobalLayout() {
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
