/*
 * A Service whose lifecycle callbacks are forwarded by reflection to a static onEvent method of a
 * handler class loaded through OMClassLoader, passing the service, an action name and the
 * callback's arguments. The invoker is built once per process, on the first onCreate, and kept in
 * static fields, so later callbacks and later service instances reuse it. onCreate also logs how
 * long each startup phase took.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Date;

public class OMProcessService extends Service {
    private static boolean sInitialized = false;
    private static OMRuntimeInvoker sInvoker;

    private static String TAG = "jalsator";

    /**
     * Holds the reflected onEvent(Service, String, Object[]) method. If loading fails, it stays
     * null and every invoke returns null.
     */
    private static class OMRuntimeInvoker {
        private Method mOnEventMethod;

        private static final String JALSATOR_PROCESS_SERVICE_HANDLER_ID = "com.jalsator.runtime.OMProcessServiceHandler";

        private Object mHandlerInstance;

        public OMRuntimeInvoker(Context context) {
            try {
                OMClassLoader classLoader = new OMClassLoader(context);
                Class<?> serviceHandleClass = classLoader.forName(JALSATOR_PROCESS_SERVICE_HANDLER_ID);
                mOnEventMethod = serviceHandleClass.getMethod("onEvent", Service.class, String.class, Object[].class);
            } catch (Exception ex) {
                Log.e("jalsator", "Couldn't setup link to " + JALSATOR_PROCESS_SERVICE_HANDLER_ID, ex);
                mOnEventMethod = null;
            }
        }

        public Object invoke(OMProcessService service, String action, Object... args) {
            Object ret = null;
            if (mOnEventMethod != null) {
                try {
                    // Calls the method statically (null receiver), passing the varargs as its
                    // Object[] parameter. Exceptions, including ones thrown by the handler, are
                    // logged and give null.
                    ret = mOnEventMethod.invoke(null, service, action, args);
                } catch (Exception ex) {
                    Log.e("jalsator", "Couldn't call " + action, ex);
                }
            }

            return ret;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Start ProcessService with onBind");
        // The handler's return value is cast to IBinder.
        return (IBinder) sInvoker.invoke(this, "onBind", intent);
    }

    @Override
    public void onCreate() {
        Date startDate = new Date();
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] ProcessService onCreate", startDate, startDate, startDate));
        long onCreateStart = System.currentTimeMillis();

        // The static flag limits invoker creation to the first onCreate in the process.
        if (!sInitialized) {
            sInvoker = new OMRuntimeInvoker(getApplicationContext());
            sInitialized = true;
        }
        long initDoneTime = System.currentTimeMillis();

        // preOnCreate runs before super.onCreate and onCreate after it, giving the handler a hook
        // on each side. onDestroy mirrors this with preOnDestroy.
        sInvoker.invoke(this, "preOnCreate");
        long preOnCreateDoneTime = System.currentTimeMillis();
        super.onCreate();
        long superOnCreateDoneTime = System.currentTimeMillis();
        sInvoker.invoke(this, "onCreate");
        long onCreateDoneTime = System.currentTimeMillis();

        Date onCreateEndDate = new Date();
        // Example: phases of 5, 20, 1 and 30 ms log a total of 56ms.
        Log.d("jalsator", String.format("[%tF %tT.%tL] [startup profiling] ProcessService " +
                        "onCreate total time: %dms (init: %dms, preOnCreate: %dms, super.onCreate: %dms, onCreate: %d)",
                onCreateEndDate, onCreateEndDate, onCreateEndDate,
                onCreateDoneTime - onCreateStart,
                initDoneTime - onCreateStart,
                preOnCreateDoneTime - initDoneTime,
                superOnCreateDoneTime - preOnCreateDoneTime,
                onCreateDoneTime - superOnCreateDoneTime));

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        sInvoker.invoke(this, "preOnDestroy");
        super.onDestroy();
        sInvoker.invoke(this, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        sInvoker.invoke(this, "onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start ProcessService with onStartCommand");
        // flags and startId are boxed into the argument array, and the handler must return an
        // Integer to unbox.
        return (Integer) sInvoker.invoke(this, "onStartCommand", intent, flags, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        sInvoker.invoke(this, "onTrimMemory", level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Unbind ProcessService with onUnbind");
        // The handler's result is unboxed as a Boolean.
        return (Boolean) sInvoker.invoke(this, "onUnbind", intent);
    }
}
