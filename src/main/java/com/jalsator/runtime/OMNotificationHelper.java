/*
 * Builds, shows, schedules and cancels notifications described by a JSON string.
 * scheduleNotification stores the JSON and user info in an alarm bundle named with the
 * "localNotification:" prefix plus an identifier. When an intent arrives,
 * parseAndDisplayNotification takes the JSON either from that local bundle or from a remote bundle
 * made by wrapExtrasInRemoteNotificationBundle. It maps the JSON's keys onto a NotificationCompat
 * builder, resolves icons and an expanded style, and passes the result to displayNotification. The
 * notification is posted with the identifier as tag and id 0, and its content intent targets
 * OMActivity with the same prefixed action, so cancelNotification can remove both the alarm and
 * the notification.
 */
package com.jalsator.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OMNotificationHelper {
    /**
     * Prefix shared by alarm names and content-intent actions; scheduling and cancelling must
     * build the same string.
     */
    public static final String LOCAL_NOTIFICATION_ACTION_PREFIX = "localNotification:";

    private static final String OMACTIVITY_CLASS_NAME = "com.jalsator.runtime.OMActivity";

    /**
     * Extras keys: the first holds local JSON and the second wraps local user info. The third
     * wraps remote extras, and the fourth is the field read inside the remote "aps" JSON.
     */
    private static final String sUIApplicationNotificationJson = "com.jalsator.runtime.notificationJson";
    private static final String sUIApplicationLocalNotificationBundleName = "com.jalsator.runtime.localNotification";
    private static final String sUIApplicationRemoteNotificationBundleName = "com.jalsator.runtime.remoteNotification";
    private static final String sUIApplicationRemoteNotificationJson = "notificationJson";

    /**
     * Clears every notification this app has posted; scheduled alarms are not cancelled here.
     */
    public static void cancelAllNotifications() {
        Context context = OMApplication.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels the pending alarm first, then any notification already posted under tag
     * systemIdentifier and id 0, matching how displayNotification posts it.
     */
    public static void cancelNotification(String systemIdentifier) {
        OMAlarmHelper.cancelAlarm(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier);

        Context context = OMApplication.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(systemIdentifier, 0);
    }

    /**
     * Resolves OMActivity through OMApplication; when the class is missing it logs and shows
     * nothing.
     */
    private static void displayNotification(NotificationCompat.Builder builder, String systemIdentifier, Bundle userInfoBundle) {
        Context context = OMApplication.getApplicationContext();
        Class<?> cls = OMApplication.getApplicationClass(OMACTIVITY_CLASS_NAME);
        if (cls == null) {
            Log.e("jalsator", "Unable to find activity class when creating notification");
            return;
        }

        Intent intent = new Intent(context, cls);
        // Embedding the identifier in the action makes each notification's intent distinct,
        // because intent matching ignores extras. With FLAG_CANCEL_CURRENT, reposting the same
        // identifier replaces the old PendingIntent together with its extras.
        intent.setAction(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier);
        if (userInfoBundle != null) {
            intent.putExtras(userInfoBundle);
        }

        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(systemIdentifier, 0, notification);
    }

    /**
     * A null input returns null. Otherwise the string is first tried as a local file path, and
     * decodeFile returns null when that fails.
     */
    private static Bitmap getBitmapFromFileOrUrl(final String fileOrUrl) {
        if (fileOrUrl == null) {
            return null;
        }

        Bitmap result = BitmapFactory.decodeFile(fileOrUrl);
        // The file is not local, assume this is a URL. Android refuses network use on the main
        // thread, where the receivers run: there the download runs on a worker thread, waited for.
        if (result == null && Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the method calls itself on a new plain Thread, which has no
            // looper, so that call takes the network branch below. get() blocks the main thread
            // until the download ends. A failure is logged and leaves the result null.
            FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                public Bitmap call() {
                    return getBitmapFromFileOrUrl(fileOrUrl);
                }
            });
            new Thread(download).start();
            try {
                result = download.get();
            } catch (Exception ex) {
                Log.e("jalsator", "Unable to download large icon from url", ex);
            }
        } else if (result == null) {
            // Network branch: an IOException is logged and gives null, decodeStream gives null for
            // non-image data, and the connection is closed in finally either way.
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(fileOrUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                result = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException ex) {
                Log.e("jalsator", "Unable to download large icon from url", ex);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return result;
    }

    /**
     * Decodes the app's own icon resource and scales it to the large-icon size.
     */
    private static Bitmap getDefaultLargeIcon() {
        Context context = OMApplication.getApplicationContext();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), appInfo.icon);
        return resizeBitmap(appIcon);
    }

    private static Bitmap getLargeIconFromFileOrUrl(String fileOrUrl) {
        return resizeBitmap(getBitmapFromFileOrUrl(fileOrUrl));
    }

    /**
     * Returns null when the intent has no extras.
     */
    private static String getNotificationJsonString(Intent intent) {
        String json = null;
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }

        // Check if there is a local notification
        json = bundle.getString(sUIApplicationNotificationJson);
        // Local JSON stored directly under its key takes precedence. Otherwise the remote bundle's
        // "aps" string is parsed and its notificationJson field is read. A parse error, or a
        // non-object value caught through the cast, gives null.
        if (json == null) {
            // Look for a remote notification
            Bundle remoteNotification = bundle.getBundle(sUIApplicationRemoteNotificationBundleName);
            String aps = remoteNotification != null ? remoteNotification.getString("aps") : null;
            if (aps != null) {
                try {
                    JSONObject jsonNotification = (JSONObject) new JSONTokener(aps).nextValue();
                    json = jsonNotification.optString(sUIApplicationRemoteNotificationJson, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("jalsator", "Error parsing JSON for remote notification", ex);
                    json = null;
                }
            }
        }

        return json;
    }

    /**
     * For a scheduled local notification, returns the inner user-info bundle; otherwise the whole
     * extras bundle is passed on.
     */
    private static Bundle getNotificationPayloadBundle(Bundle bundle) {
        Bundle result = bundle.getBundle(sUIApplicationLocalNotificationBundleName);
        return  result != null ? result : bundle;
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and then the app icon is used. The
     * result is 0 only if the app icon id is 0 too.
     */
    private static int getSmallIconIdentifier(String smallIconName) {
        Context context = OMApplication.getApplicationContext();
        String appName = context.getPackageName();
        int smallIconId = 0;

        if (smallIconName != null) {
            Resources res = context.getResources();
            smallIconId = res.getIdentifier(smallIconName, "drawable", appName);
        }

        if (smallIconId == 0) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            smallIconId = appInfo.icon;
        }

        return smallIconId;
    }

    /**
     * Parses JSON to construct a notification and display it.
     *
     * @param intent The intent carrying the notification JSON in its extras.
     */
    public static boolean parseAndDisplayNotification(Intent intent) {
        boolean result = false;
        JSONObject json;
        Bundle bundle = intent.getExtras();

        try {
            String notificationJson = getNotificationJsonString(intent);
            // Missing or empty JSON returns false before anything is built.
            if (notificationJson == null || notificationJson.isEmpty()) {
                return false;
            }

            // JSON that is not an object throws ClassCastException here, which the catch below
            // turns into false.
            json = (JSONObject) new JSONTokener(notificationJson).nextValue();

            // Missing keys fall back to defaults: autoCancel true, when the current time, other
            // booleans false, ints 0, strings null.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(OMApplication.getApplicationContext())
            .setAutoCancel(json.optBoolean("autoCancel", true))
                    .setOnlyAlertOnce(json.optBoolean("onlyAlertOnce"))
                    .setOngoing(json.optBoolean("ongoing"))
                    .setContentTitle(json.optString("contentTitle", null))
                    .setContentText(json.optString("contentText", null))
                    .setContentInfo(json.optString("contentInfo", null))
                    .setTicker(json.optString("ticker", null))
                    .setDefaults(json.optInt("defaults"))
                    .setPriority(json.optInt("priority"))
                    .setNumber(json.optInt("number"))
                    .setWhen(json.optLong("when", System.currentTimeMillis()))
                    .setUsesChronometer(json.optBoolean("usersChronometer"))
                    .setLights(json.optInt("lightArgb"), json.optInt("lightMsOn"), json.optInt("lightMsOff"))
                    .setProgress(json.optInt("maxProgress"), json.optInt("currentProgress"),
                            json.optBoolean("isProgressIndeterminate"));

            int smallIconId = getSmallIconIdentifier(json.optString("smallIconName", null));
            Bitmap largeIcon = getLargeIconFromFileOrUrl(json.optString("largeIconPath", null));
            // Since getSmallIconIdentifier already falls back to the app icon, this branch runs
            // only when that id is 0 as well. In that case only the scaled app icon is set, as the
            // large icon.
            if (smallIconId == 0 && largeIcon == null) {
                builder.setLargeIcon(getDefaultLargeIcon());
            } else {
                builder.setSmallIcon(smallIconId);
                builder.setLargeIcon(largeIcon);
            }

            // The big picture is decoded at full size; unlike the large icon, it is not resized.
            Bitmap bigPicture = getBitmapFromFileOrUrl(json.optString("bigPicture", null));
            String bigContent = json.optString("bigText", null);
            JSONArray inboxLines = json.optJSONArray("inboxLines");

            // Only one style is used, chosen in the order picture, bigText, inboxLines. For
            // example, JSON holding both bigText and inboxLines gets a BigTextStyle.
            NotificationCompat.Style style = null;
            if (bigPicture != null) {
                style = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture);
            } else if (bigContent != null) {
                style = new NotificationCompat.BigTextStyle().bigText(bigContent);
            } else if (inboxLines != null) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                int numLines = inboxLines.length();
                for (int i = 0; i < numLines; ++i) {
                    // A missing entry becomes an empty string, and other values are converted to
                    // text.
                    String line = inboxLines.optString(i);
                    inboxStyle.addLine(line);
                }
                style = inboxStyle;
            }

            // The big title and summary apply only when one of the styles was chosen.
            if (style != null) {
                 String bigContentTitle = json.optString("bigContentTitle", null);
                 String summaryText = json.optString("summaryText", null);
                 if (bigContentTitle != null) {
                     style.setBigContentTitle(bigContentTitle);
                 }
                 if (summaryText != null) {
                     style.setSummaryText(summaryText);
                 }
                 builder.setStyle(style);
            }

            // The extras are known to be present because getNotificationJsonString returned
            // non-null. The raw JSON is added under "json" so OMActivity receives it with the user
            // info.
            Bundle userInfoBundle = getNotificationPayloadBundle(bundle);
            userInfoBundle.putString("json", notificationJson);

            // If no identifier is supplied, just use a string of the current date to make it
            // at least quasi-unique.
            String identifier = json.optString("systemIdentifier", new Date().toString());
            // Posting with an identifier already in use replaces that notification, since the tag
            // and id 0 match.
            displayNotification(builder, identifier, userInfoBundle);
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("jalsator", "Error parsing JSON for notification", ex);
            result = false;
        }

        return result;
    }

    /**
     * Scales with the aspect ratio kept, so the icon fits the platform's large-icon box; the side
     * with the larger ratio to its target is set to that target. Example: a 64x64 target and a
     * 200x100 bitmap give deltaY 1.5625 and deltaX 3.125, so the result is 64x32. Null passes
     * through unchanged.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap) {
        Context context = OMApplication.getApplicationContext();
        Resources res = context.getResources();

        if (bitmap != null) {
            int reqHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int reqWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            float deltaY = height / (float) reqHeight;
            float deltaX = width / (float) reqWidth;
            if (deltaY > deltaX) {
                // Calculate via height
                width = (int) ((float) (reqHeight * width) / height);
                height = reqHeight;
            } else {
                // Calculate via width
                height = (int) ((float) (reqWidth * height) / width);
                width = reqWidth;
            }

            // Filtering is off, so pixels are sampled without smoothing.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }

        return bitmap;
    }

    public static void scheduleNotification(String notificationJson, String systemIdentifier,
                                            Bundle userInfo, long fireDate) {
        // Stores the JSON and user info under the two keys that getNotificationJsonString and
        // getNotificationPayloadBundle read when the alarm's intent arrives.
        Bundle alarmBundle = new Bundle();
        alarmBundle.putString(sUIApplicationNotificationJson, notificationJson);
        alarmBundle.putBundle(sUIApplicationLocalNotificationBundleName, userInfo);
        OMAlarmHelper.scheduleAlarm(LOCAL_NOTIFICATION_ACTION_PREFIX + systemIdentifier, alarmBundle, fireDate, false);
    }

    /**
     * Moves all current extras under the remote key, where getNotificationJsonString looks for
     * "aps". replaceExtras drops the old top-level extras, so this must run before
     * parseAndDisplayNotification for a remote message.
     */
    public static void wrapExtrasInRemoteNotificationBundle(Intent intent) {
        Bundle wrapper = new Bundle();
        wrapper.putBundle(sUIApplicationRemoteNotificationBundleName, intent.getExtras());
        intent.replaceExtras(wrapper);
    }

}
