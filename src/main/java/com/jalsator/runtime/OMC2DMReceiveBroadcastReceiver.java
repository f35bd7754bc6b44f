/*
 * Filters incoming push messages by a registration flag kept in the package's private preferences
 * and recasts them as remoteNotification intents. Each one then goes to an already loaded
 * application, becomes a shown notification, or starts the application in the background.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OMC2DMReceiveBroadcastReceiver extends OMBroadcastReceiverHandler {
  private static final String SHARED_PREFS_IS_REGISTERED = "sharedprefs_is_registered";

  @Override
  public void onReceive(BroadcastReceiver broadcastReceiver, Context context, Intent originalIntent) {
    String myPackageName = context.getPackageName();
    SharedPreferences sharedPreferences = context.getSharedPreferences(myPackageName, Context.MODE_PRIVATE);
    // The flag defaults to false, so a package that never stored it drops every message.
    boolean isRegistered = sharedPreferences.getBoolean(SHARED_PREFS_IS_REGISTERED, false);

    if (!isRegistered) {
      Log.d("jalsator", "Ignoring push notifications for " + myPackageName + ", not registered");
      return; // ignore all messages on unregistered apps
    }
    originalIntent.setAction("remoteNotification");
    OMNotificationHelper.wrapExtrasInRemoteNotificationBundle(originalIntent);

    boolean showNotification = false;
    // The runtime is set up and a notification attempted only while no activity is resumed; init
    // returns at once if it already ran.
    if (!OMActivityLifecycleHandler.hasActivityResumed()) {
      OMApplication.init(context, broadcastReceiver.getClass().getClassLoader());
      showNotification = OMNotificationHelper.parseAndDisplayNotification(originalIntent);
    }

    boolean started = OMApplication.isApplicationLoaded();
    if (started) {
      OMApplication.handleIntent(originalIntent, false);
    } else if (!showNotification) {
      OMApplication.loadApplication(context, broadcastReceiver.getClass().getClassLoader(), originalIntent);
      OMApplication.handleBackgroundLaunch();
    }
  }
}
