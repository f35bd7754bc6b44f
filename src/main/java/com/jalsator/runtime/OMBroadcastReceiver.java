package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The receiver Android calls for push messages (com.google.android.c2dm.intent.RECEIVE). It
 * loads OMC2DMReceiveBroadcastReceiver through OMClassLoader, as OMActivity and
 * OMContentProvider load their handlers, and hands it each broadcast together with itself.
 */
public class OMBroadcastReceiver extends BroadcastReceiver {
    /**
     * This must match the handler's full class name. A rename fails only at run time, and the
     * failure is logged.
     */
    private static final String sHandlerClassName = "com.jalsator.runtime.OMC2DMReceiveBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // forName logs and returns null when the class is missing.
        Class<?> handlerClass = new OMClassLoader(context).forName(sHandlerClassName);
        if (handlerClass == null) {
            Log.e("jalsator", "Couldn't find " + sHandlerClassName + " in the jalsator runtime");
            return;
        }
        try {
            // The handler may come from another class loader, so it is called reflectively.
            Object handler = handlerClass.getConstructor().newInstance();
            // The method is looked up by its exact signature, the one
            // OMBroadcastReceiverHandler.onReceive declares.
            handlerClass.getMethod("onReceive", BroadcastReceiver.class, Context.class, Intent.class)
                    .invoke(handler, this, context, intent);
        } catch (Exception e) {
            // Every failure, including an exception the handler throws, is logged and not
            // rethrown, so the broadcast ends normally.
            Log.e("jalsator", "Couldn't call onReceive of " + sHandlerClassName, e);
        }
    }
}
