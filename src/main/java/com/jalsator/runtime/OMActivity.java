/*
 * Routes the activity's lifecycle callbacks and input dispatch through reflection to a handler
 * class that is loaded at run time. On the first onCreate in a process, it builds an OMClassLoader
 * and resolves the handler's static onLifecycleEvent(Activity, String, Object[]) method. It keeps
 * that method in static fields that every later instance reuses. Most overrides send a "pre" event
 * before the superclass call and a plain event after it. For input events, a non-null pre result
 * replaces normal dispatch, and a non-null post result replaces the handled flag. onCreate also
 * fetches a pointer from OMApplication.uiMain until it holds a nonzero value.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.Date;

public class OMActivity extends NativeActivity {
    protected static final String JALSATOR_LIFECYCLE_HANDLER_ID = "com.jalsator.runtime.OMActivityLifecycleHandler";
    /**
     * Set after the first setup attempt whether or not it succeeded, so a failed lookup is not
     * retried; later invoke calls then fail inside their try block and only log.
     */
    private static boolean sInitialized = false;
    private static Class sActivityLifecycleHandlerClass;
    private static Method sActivityLifecycleHandlerOnLifecycleEvent;
    private static OMClassLoader sOMClassLoader;
    /**
     * Zero means uiMain has not yet produced a value. It is rechecked on every onCreate, so a
     * failed call is tried again by the next activity.
     */
    private static long sUIMainPtr = 0;

    /**
     * Argument arrays reused by the input dispatch methods, so that no array is allocated per
     * event. Each event overwrites their contents before the call.
     */
    final Object[] mArg1 = new Object[1];
    final Object[] mArg2 = new Object[2];

    /**
     * The handler method is static, so the receiver is null. args travels as one Object[] that
     * becomes the third parameter. A null result means either that the handler returned null or
     * that the call threw and was logged; every caller treats both as "no decision".
     */
    private Object invoke(String eventType, Object... args) {
        Object ret = null;
        try {
            ret = sActivityLifecycleHandlerOnLifecycleEvent.invoke(null, this, eventType, args);
        }
        catch (Exception exc) {
            Log.e("jalsator", "Couldn't call " + eventType, exc);
        }
        return ret;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        mArg1[0] = motionEvent;

        // A non-null pre result ends dispatch here: the superclass never sees the event and no
        // post event is sent.
        Object ret = invoke("preDispatchGenericMotionEvent", mArg1);
        if (ret != null) {
            return (Boolean)ret;
        }

        boolean handled = super.dispatchGenericMotionEvent(motionEvent);

        mArg2[0] = motionEvent;
        // The superclass result is autoboxed to Boolean. The post handler can override it by
        // returning a non-null Boolean, and a null return keeps it.
        mArg2[1] = handled;
        ret = invoke("dispatchGenericMotionEvent", mArg2);

        if (ret != null) {
            handled = (Boolean)ret;
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        mArg1[0] = keyEvent;

        Object ret = invoke("preDispatchKeyEvent", mArg1);
        if (ret != null) {
            return (Boolean)ret;
        }

        boolean handled = super.dispatchKeyEvent(keyEvent);

        mArg2[0] = keyEvent;
        mArg2[1] = handled;
        ret = invoke("dispatchKeyEvent", mArg2);

        if (ret != null) {
            handled = (Boolean)ret;
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        mArg1[0] = keyEvent;

        Object ret = invoke("preDispatchKeyShortcutEvent", mArg1);
        if (ret != null) {
            return (Boolean)ret;
        }

        boolean handled = super.dispatchKeyShortcutEvent(keyEvent);

        mArg2[0] = keyEvent;
        mArg2[1] = handled;
        ret = invoke("dispatchKeyShortcutEvent", mArg2);

        if (ret != null) {
            handled = (Boolean)ret;
        }

        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        mArg1[0] = motionEvent;

        Object ret = invoke("preDispatchTouchEvent", mArg1);
        if (ret != null) {
            return (Boolean)ret;
        }

        boolean handled = super.dispatchTouchEvent(motionEvent);

        mArg2[0] = motionEvent;
        mArg2[1] = handled;
        ret = invoke("dispatchTouchEvent", mArg2);

        if (ret != null) {
            handled = (Boolean)ret;
        }
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        mArg1[0] = motionEvent;

        Object ret = invoke("preDispatchTrackballEvent", mArg1);
        if (ret != null) {
            return (Boolean)ret;
        }

        boolean handled = super.dispatchTrackballEvent(motionEvent);

        mArg2[0] = motionEvent;
        mArg2[1] = handled;
        ret = invoke("dispatchTrackballEvent", mArg2);

        if (ret != null) {
            handled = (Boolean)ret;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The int codes are autoboxed into the varargs array, and the handler casts them back to
        // Integer in the same order: requestCode, resultCode, intent.
        invoke("preOnActivityResult", requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
        invoke("onActivityResult", requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        Object ret = invoke("preOnBackPressed");

        // Only an explicit Boolean.TRUE suppresses the default back handling. A null result,
        // including a failed invoke, runs super.onBackPressed and then the plain event.
        if (!Boolean.TRUE.equals(ret)) {
            super.onBackPressed();
            invoke("onBackPressed");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Date start = new Date();
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] OMActivity onCreate", start, start, start));
        long startTime = System.currentTimeMillis();

        // The class loader and the reflected method are static, so an activity created again in
        // the same process skips this block.
        if (!sInitialized) {
            try {
                sOMClassLoader = new OMClassLoader(getApplicationContext());
                sActivityLifecycleHandlerClass = sOMClassLoader.forName(JALSATOR_LIFECYCLE_HANDLER_ID);
                sActivityLifecycleHandlerOnLifecycleEvent = sActivityLifecycleHandlerClass.getMethod("onLifecycleEvent",
                    Activity.class, String.class, Object[].class);
            }
            catch (Exception exc) {
                Log.e("jalsator", "Couldn't setup link to " + JALSATOR_LIFECYCLE_HANDLER_ID, exc);
            }

            sInitialized = true;
        }

        long initTime = System.currentTimeMillis();
        // Sent before the uiMain lookup and before super.onCreate, so whatever the handler loads
        // for this event is in place for both.
        invoke("preOnCreate", getIntent());

        if (sUIMainPtr == 0) {
            // A null result from forName is logged and leaves sUIMainPtr at zero.
            Class OMApplicationClass = sOMClassLoader.forName("com.jalsator.runtime.OMApplication");

            if (OMApplicationClass != null) {
                try {
                    Method OMApplicationUIMain = OMApplicationClass.getMethod("uiMain");
                    Object uiMainObj = OMApplicationUIMain.invoke(null);
                    // The unboxing cast sits inside the try block. A non-Long result or a
                    // reflection failure is logged, and the value stays zero.
                    sUIMainPtr = (Long)uiMainObj;
                }
                catch (Exception exc) {
                    Log.d("jalsator", "Error calling com.jalsator.runtime.OMApplication.uiMain", exc);
                }
            }
            else {
                Log.d("jalsator", "Couldn't load class com.jalsator.runtime.OMApplication");
            }
        }


        long onCreateTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        long superOnCreateTime = System.currentTimeMillis();
        invoke("onCreate");

        long endTime = System.currentTimeMillis();
        Date end = new Date();
        long processingTime = endTime - startTime;
        // Example: startTime 1000, initTime 1005, onCreateTime 1020, superOnCreateTime 1100 and
        // endTime 1130 log total 130, init 5, preOnCreate 15, super.onCreate 80 and onCreate 30.
        // The preOnCreate figure also includes the uiMain lookup.
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] OMActivity onCreate total time: %dms (init: %dms, preOnCreate: %dms, super.onCreate: %dms, onCreate: %d)",
            end, end, end, processingTime, initTime - startTime, onCreateTime - initTime, superOnCreateTime - onCreateTime, endTime - superOnCreateTime));
    }

    @Override
    public void onDestroy() {
        invoke("preOnDestroy");
        super.onDestroy();
        invoke("onDestroy");
    }

    @Override
    public void onGlobalLayout() {
        invoke("preOnGlobalLayout");
        super.onGlobalLayout();
        invoke("onGlobalLayout");
    }

    @Override
    public void onLowMemory() {
        invoke("preOnLowMemory");
        super.onLowMemory();
        invoke("onLowMemory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        invoke("preOnNewIntent", intent);
        super.onNewIntent(intent);
        invoke("onNewIntent", intent);
    }

    @Override
    public void onPause() {
        invoke("preOnPause");
        super.onPause();
        invoke("onPause");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        invoke("preOnPostCreate");
        super.onPostCreate(savedInstanceState);
        // Only the plain event receives the saved state; the pre event gets an empty argument
        // array.
        invoke("onPostCreate", savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        invoke("preOnPostResume");
        super.onPostResume();
        invoke("onPostResume");
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the plain event is sent, and the superclass method is not called. The arrays travel
        // unchanged inside the argument array.
        invoke("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        invoke("preOnRestart");
        super.onRestart();
        invoke("onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        invoke("preOnRestoreInstanceState", savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        invoke("onRestoreInstanceState", savedInstanceState);
    }

    @Override
    public void onResume() {
        invoke("preOnResume");
        super.onResume();
        invoke("onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        invoke("preOnSaveInstanceState", outState);
        super.onSaveInstanceState(outState);
        invoke("onSaveInstanceState", outState);
    }

    @Override
    public void onStart() {
        invoke("preOnStart");
        super.onStart();
        invoke("onStart");
    }

    @Override
    public void onStop() {
        invoke("preOnStop");
        super.onStop();
        invoke("onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        invoke("preOnTrimMemory");
        super.onTrimMemory(level);
        // The trim level is passed only with the plain event. The handler casts it from Integer.
        invoke("onTrimMemory", level);
    }

}
