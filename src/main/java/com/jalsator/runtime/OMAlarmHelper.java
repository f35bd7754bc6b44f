package com.jalsator.runtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sets and cancels AlarmManager alarms that broadcast an action, with its extras, to
 * AlarmReceiver, which shows the notification the extras carry.
 */
public class OMAlarmHelper {
    /**
     * The alarm is keyed by its action: PendingIntents match on the intent (action and class, not
     * extras), request code and FLAG_IMMUTABLE, so cancelAlarm finds the one scheduleAlarm made.
     */
    private static PendingIntent pendingIntent(String action, Bundle extras, int flags) {
        // The application context is used so that the PendingIntent never holds on to an activity.
        Context context = OMApplication.getApplicationContext();
        // The explicit class means only AlarmReceiver gets the broadcast, whatever the action
        // string is.
        Intent intent = new Intent(action).setClass(context, AlarmReceiver.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Every alarm uses request code 0, so two alarms differ only by their action.
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) OMApplication.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sets an alarm at fireDate (wall-clock milliseconds), replacing one of the same action.
     * A wakeup alarm wakes the device; a plain one waits until the device is awake.
     */
    public static void scheduleAlarm(String action, Bundle extras, long fireDate, boolean wakeup) {
        // FLAG_UPDATE_CURRENT puts the new extras into a matching PendingIntent. Setting an alarm
        // with that same PendingIntent replaces the earlier alarm.
        PendingIntent pi = pendingIntent(action, extras, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 19, set() is inexact, so the alarm may fire somewhat after fireDate.
        alarmManager().set(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, fireDate, pi);
    }

    /** Cancels the alarm of that action, if one is pending. */
    public static void cancelAlarm(String action) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so cancelling an
        // unknown action does nothing.
        PendingIntent pi = pendingIntent(action, null, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmManager().cancel(pi);
            // The PendingIntent is also cancelled, so a later FLAG_NO_CREATE lookup for this
            // action returns null.
            pi.cancel();
        }
    }

    /** Declared in the manifest (not exported); shows the notification an alarm carries. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An alarm can start the process cold, so the runtime is set up before the
            // notification is parsed.
            OMApplication.init(context, getClass().getClassLoader());
            OMNotificationHelper.parseAndDisplayNotification(intent);
        }
    }
}
