/*
 * Tests how OMNotificationHelper turns a JSON-like string into a posted notification, picks its
 * style and icons, schedules it as an alarm and cancels it. It also tests how a push broadcast
 * under the C2DM receive action reaches either the helper or the native runtime. Results are read
 * from shadows of the managers of the context OMApplication holds. NativeRuntime's recorded calls
 * are cleared in setUp, so counts start from zero in each test. Native graphics mode makes bitmap
 * decoding real, so an icon or picture file that is missing yields no bitmap.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a missing file gives no bitmap
public class NotificationsTest {
    /**
     * Extra key that carries a local notification's JSON; local() pairs it with a payload extra of
     * "p" that the tap intent must keep.
     */
    private static final String LOCAL_JSON = "com.jalsator.runtime.notificationJson";
    /**
     * Action under which Android delivers push messages; push() broadcasts it so the receivers the
     * manifest declares handle it.
     */
    private static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Context app;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // OMApplication is initialised with the test class loader, then the recorded native calls
        // are cleared so each test counts only its own.
        OMApplication.init(app, getClass().getClassLoader());
        NativeRuntime.clear();
    }

    /** The managers of the context the runtime holds: OMApplication keeps the first test's. */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) OMApplication.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) OMApplication.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent local(String json) {
        return new Intent().putExtra(LOCAL_JSON, json).putExtra("payload", "p");
    }

    /** A push as Android delivers it, to the receivers the manifest declares. */
    private void push(Bundle extras) {
        app.sendBroadcast(new Intent(C2DM_RECEIVE).putExtras(extras));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a blank ARGB PNG of the given size into the cache directory, giving a real file path
     * for largeIconPath or bigPicture.
     */
    private File png(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void register() {
        // Sets the registered flag in the package's shared preferences, which the push receiver is
        // expected to check; commit writes it at once so the following broadcast sees it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("sharedprefs_is_registered", true).commit();
    }

    @Test
    public void showsLocalNotificationWithTextsIconsStyleAndTapIntent() throws Exception {
        File png = png("large.png", 200, 100);
        // Keys are unquoted and strings single-quoted, so the parser must accept this loose form;
        // the PNG path is spliced in through File.toString.
        String json = "{systemIdentifier:'n1', contentTitle:'Title', contentText:'Text', ongoing:true,"
                + " smallIconName:'icon', largeIconPath:'" + png + "', bigText:'Long text',"
                + " bigContentTitle:'Big', summaryText:'Sum'}";

        assertTrue(OMNotificationHelper.parseAndDisplayNotification(local(json)));

        // Notifications are posted with systemIdentifier as the tag and 0 as the id.
        Notification n = notifications().getNotification("n1", 0);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Big", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Sum", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // ongoing:true sets FLAG_ONGOING_EVENT; FLAG_AUTO_CANCEL is set too, although the JSON
        // does not ask for it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // smallIconName is resolved as a drawable resource, by name, in the app's package.
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // From API 26 a notification whose channel does not exist is dropped.
        assertNotNull(n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));

        // The tap intent opens OMActivity with action "localNotification:" plus the
        // systemIdentifier, and carries the intent's other extras and the original JSON under
        // "json".
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(OMActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("localNotification:n1", tap.getAction());
        assertEquals("p", tap.getStringExtra("payload"));
        assertEquals(json, tap.getStringExtra("json"));
    }

    @Test
    public void missingOrBrokenJsonPostsNothing() {
        // An aps value cut off mid-object, for the remote case.
        Bundle brokenAps = new Bundle();
        brokenAps.putString("aps", "{notificationJson:");
        Intent remote = new Intent().putExtra("com.jalsator.runtime.remoteNotification", brokenAps);
        // Five cases must each return false and post nothing: no extras, an unrelated extra,
        // truncated JSON, an array instead of an object, and a remote push with broken aps.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("other", 1),
                local("{contentTitle:'x'"), local("['not an object']"), remote}) {
            assertFalse(OMNotificationHelper.parseAndDisplayNotification(intent));
        }
        assertEquals(0, notifications().size());
    }

    @Test
    public void stylesAreChosenPictureThenTextThenInboxAndIconsComeFromUrlOrAppIcon() throws Exception {
        File picture = png("picture.png", 20, 20);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // Port 0 lets the system pick a free loopback port; the handler serves the PNG bytes as
        // the large icon.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Thread main = Looper.getMainLooper().getThread();
        List<Thread.State> mainWhileServed = new ArrayList<>();
        server.createContext("/icon.png", exchange -> {
            // Records the main thread's state at the moment the icon is served; WAITING shows main
            // was blocked while another thread did the download.
            mainWhileServed.add(main.getState());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        // All three style sources are given together, so the priority order decides, and the
        // picture is expected to win.
        String all = "bigPicture:'" + picture + "', bigText:'t', inboxLines:['a','b'], largeIconPath:'" + url + "'";
        // The small icon name matches no drawable, so the app's own icon is expected instead.
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'p', smallIconName:'no_such_icon', " + all + "}"));
        server.stop(0);
        // Android refuses network use on the main thread: it waited while a worker downloaded.
        assertEquals(List.of(Thread.State.WAITING), mainWhileServed);
        // Text beats inbox lines, and inbox lines alone give InboxStyle. A picture file that does
        // not exist decodes to nothing, so no style template is set at all.
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'t', bigText:'t', inboxLines:['a','b']}"));
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'i', inboxLines:['a','b']}"));
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'none', bigPicture:'/no/such/file'}"));

        Notification p = notifications().getNotification("p", 0);
        assertEquals(Notification.BigPictureStyle.class.getName(), p.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getApplicationInfo().icon, p.getSmallIcon().getResId());
        assertNotNull(p.getLargeIcon());
        assertEquals(Notification.BigTextStyle.class.getName(),
                notifications().getNotification("t", 0).extras.getString(Notification.EXTRA_TEMPLATE));
        Notification i = notifications().getNotification("i", 0);
        assertEquals(Notification.InboxStyle.class.getName(), i.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, i.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertNull(notifications().getNotification("none", 0).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void scheduledNotificationIsAnAlarmToTheReceiverThatShowsIt() {
        Bundle userInfo = new Bundle();
        userInfo.putString("user", "u");
        // One minute ahead, so the alarm stays pending until the test fires it.
        long fireDate = System.currentTimeMillis() + 60000;
        OMNotificationHelper.scheduleNotification("{contentTitle:'Later', systemIdentifier:'s1'}", "s1", userInfo, fireDate);

        // peek leaves the alarm queued for fireAlarm below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Notification alarms use plain RTC, which does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(fireDate, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        // The alarm is a broadcast to AlarmReceiver with the same action form that a tap intent
        // has.
        assertEquals(OMAlarmHelper.AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("localNotification:s1", fired.getAction());

        // Firing only queues the broadcast; idling lets AlarmReceiver post the notification, whose
        // tap intent must carry the userInfo extras.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications().getNotification("s1", 0);
        assertEquals("Later", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("u", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("user"));

        // The last argument asks for a wakeup alarm, so the type becomes RTC_WAKEUP.
        OMAlarmHelper.scheduleAlarm("wake", new Bundle(), fireDate, true);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().getNextScheduledAlarm().getType());
    }

    @Test
    public void cancelRemovesPendingAlarmAndShownNotificationAndCancelAllClearsAll() {
        // Two pending alarms and two shown notifications, so each cancel can be checked against
        // one survivor of each kind; a null userInfo is accepted.
        OMNotificationHelper.scheduleNotification("{systemIdentifier:'later'}", "later", null, System.currentTimeMillis() + 60000);
        OMNotificationHelper.scheduleNotification("{systemIdentifier:'kept'}", "kept", null, System.currentTimeMillis() + 60000);
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'shown'}"));
        OMNotificationHelper.parseAndDisplayNotification(local("{systemIdentifier:'other'}"));

        // cancelNotification takes the identifier and covers both cases: it removes a pending
        // alarm or dismisses a shown notification.
        OMNotificationHelper.cancelNotification("later");
        OMNotificationHelper.cancelNotification("shown");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("localNotification:kept", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertNull(notifications().getNotification("shown", 0));
        assertNotNull(notifications().getNotification("other", 0));

        // cancelAllNotifications clears every shown notification; alarms are not checked here.
        OMNotificationHelper.cancelAllNotifications();
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushIsIgnoredWhenNotRegistered() {
        Bundle extras = new Bundle();
        // aps holds notificationJson as an escaped string inside the outer object, so the JSON is
        // parsed twice.
        extras.putString("aps", "{notificationJson:\"{systemIdentifier:'r0'}\"}");
        push(extras);
        assertEquals(0, notifications().size());
        // Unregistered, the push neither posts a notification nor reaches native code.
        assertTrue(NativeRuntime.calls().isEmpty());
    }

    @Test
    public void pushShowsRemoteNotificationWhileNoActivityIsResumed() {
        // No activity is created in this test, so none is resumed when the push arrives.
        register();
        Bundle extras = new Bundle();
        extras.putString("aps", "{notificationJson:\"{systemIdentifier:'r1', contentTitle:'Remote'}\"}");
        push(extras);

        Notification n = notifications().getNotification("r1", 0);
        assertEquals("Remote", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("localNotification:r1", tap.getAction());
        // The whole push bundle rides on the tap intent under the remoteNotification extra.
        assertNotNull(tap.getBundleExtra("com.jalsator.runtime.remoteNotification").getString("aps"));
    }

    /** The only test that loads the application, so it meets it unloaded whatever the order. */
    @Test
    public void pushLoadsAppInBackgroundThenHandsLaterPushesToIt() {
        // A push without aps has no notification to show, so it goes to the application instead.
        register();
        Bundle extras = new Bundle();
        extras.putString("message", "hi");
        push(extras);
        // The first push loads the libraries and signals a background launch, but is not handed
        // over as an intent.
        assertTrue(OMApplication.isApplicationLoaded());
        assertFalse(NativeRuntime.callsTo("faultyLoad").isEmpty());
        assertEquals(1, NativeRuntime.callsTo("_handleBackgroundLaunch").size());
        assertTrue(NativeRuntime.callsTo("_handleIntent").isEmpty());

        // Now that the application is loaded, a second push goes to _handleIntent with action
        // remoteNotification and the push bundle as extra, with no second background launch.
        push(extras);
        assertEquals(1, NativeRuntime.callsTo("_handleIntent").size());
        Intent handled = (Intent) NativeRuntime.callsTo("_handleIntent").get(0).args[0];
        assertEquals("remoteNotification", handled.getAction());
        assertEquals("hi", handled.getBundleExtra("com.jalsator.runtime.remoteNotification").getString("message"));
        assertEquals(1, NativeRuntime.callsTo("_handleBackgroundLaunch").size());
    }
}
