package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles a broadcast on behalf of a receiver declared in the manifest, which loads the handler
 * through OMClassLoader and passes itself along.
 */
public abstract class OMBroadcastReceiverHandler {
    /**
     * Subclasses need a public no-argument constructor, because the receiver creates them
     * reflectively.
     */
    public abstract void onReceive(BroadcastReceiver broadcastReceiver, Context context, Intent intent);
}
