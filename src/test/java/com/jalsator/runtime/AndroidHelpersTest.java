/*
 * Exercises the helpers that bridge platform features to native code under Robolectric: mail and
 * SMS composing, image picking, alert dialogs, location, text-to-speech, media scanning and
 * media-store writes, and LAN detection. Helpers with a native pointer are given one through
 * setPtr or setNativePtr, and the tests check that this pointer leads the argument lists recorded
 * by the NativeRuntime stub. setUp starts the activity, idles the main looper and then clears the
 * record, so each test sees only its own calls. answer plays Android's reply to the activity last
 * started for a result.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    private OMActivity activity;

    @Before
    public void setUp() {
        Host.install();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(OMActivity.class, launch).create().start().resume().get();
        idle();
        NativeRuntime.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredMethod finds only methods declared on the peer's own class. setAccessible lets
     * the test call the method even when it is not public.
     */
    private static void setPtr(Object peer, long ptr) throws Exception {
        Method set = peer.getClass().getDeclaredMethod("setNativePtr", long.class);
        set.setAccessible(true);
        set.invoke(peer, ptr);
    }

    /**
     * The arguments of the most recent call to name, or null when none was recorded.
     */
    private static Object[] last(String name) {
        List<NativeRuntime.Call> calls = NativeRuntime.callsTo(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).args;
    }

    /** Android's answer to the activity last started for a result. */
    private Intent answer(int resultCode, Intent data) {
        // The shadow matches the result to the recorded request and runs the activity's
        // onActivityResult. The started intent is returned so its contents can be checked.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        return started;
    }

    @Test
    public void mailStartsSendWithGivenFieldsAndFinishesCancelled() throws Exception {
        OMMailSender mail = new OMMailSender();
        setPtr(mail, 7);
        // The null cc list must leave EXTRA_CC out, and the true flag gives text/plain. A
        // RESULT_OK answer finishes with pointer 7 and 0.
        mail.showEmail("Subj", new String[] {"a@x"}, null, new String[] {"b@x"}, "Body", true);
        Intent sent = answer(Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertArrayEquals(new String[] {"a@x"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"b@x"}, sent.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Subj", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sent.hasExtra(Intent.EXTRA_CC));
        assertArrayEquals(new Object[] {7L, 0}, last("nativeOnMailFinish"));

        // With every field null the intent has no extras, and the false flag gives text/html. A
        // cancelled answer still reports a finish, which makes two calls.
        mail.showEmail(null, null, null, null, null, false);
        Intent html = answer(Activity.RESULT_CANCELED, null);
        assertEquals("text/html", html.getType());
        assertNull(html.getExtras());
        assertEquals(2, NativeRuntime.callsTo("nativeOnMailFinish").size());
    }

    @Test
    public void smsStartsSendToRecipientsWithBodyAndFinishes() throws Exception {
        OMMessageSender sms = new OMMessageSender();
        setPtr(sms, 8);
        // Each recipient is followed by ';' in the smsto URI, so "555" and "777" give
        // smsto:555;777;.
        sms.showSMS("Hi", new String[] {"555", "777"});
        Intent sent = answer(Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(Uri.parse("smsto:555;777;"), sent.getData());
        assertEquals("Hi", sent.getStringExtra("sms_body"));
        assertArrayEquals(new Object[] {8L, 0}, last("nativeOnMessageFinish"));

        // With activity checks on, an intent that nothing resolves cannot start. showSMS with
        // nulls must start nothing and must not throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        sms.showSMS(null, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void imagePickerReportsPickedPathAndMediaUriOrNulls() throws Exception {
        OMImagePicker picker = new OMImagePicker("image/png");
        setPtr(picker, 9);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.png");
        // A real media row is inserted so the picker can look up its DATA path.
        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor data = activity.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        data.moveToFirst();

        picker.startPicking();
        // The answer uses the "external_primary" volume form of the row's id. The picker must
        // still report the row's DATA path and the EXTERNAL_CONTENT_URI form, which is row.
        Uri picked = MediaStore.Images.Media.getContentUri("external_primary", ContentUris.parseId(row));
        Intent pick = answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/png", pick.getType());
        assertArrayEquals(new Object[] {9L, data.getString(0), row}, last("nativeOnImagePicked"));

        // A cancelled pick and RESULT_FIRST_USER each report two nulls.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER}) {
            picker.startPicking();
            answer(result, null);
            assertArrayEquals(new Object[] {9L, null, null}, last("nativeOnImagePicked"));
        }
        // A picked row that the media store doesn't hold.
        picker.startPicking();
        answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(row) + 1)));
        assertArrayEquals(new Object[] {9L, null, null}, last("nativeOnImagePicked"));
        // Each of the four picks is reported exactly once.
        assertEquals(4, NativeRuntime.callsTo("nativeOnImagePicked").size());
    }

    /**
     * Builds a dialog with pointer 11. A button is added only when its label is given, positive
     * with tag 1 and negative with tag 2. Idling lets the fragment show before the latest dialog
     * is fetched.
     */
    private AlertDialog showDialog(String positive, String negative) {
        OMDialogFragment fragment = new OMDialogFragment();
        fragment.setNativePtr(11);
        fragment.setTitle("T");
        fragment.setMessage("M");
        if (positive != null) {
            fragment.setPositiveButton(positive, 1);
        }
        if (negative != null) {
            fragment.setNegativeButton(negative, 2);
        }
        fragment.showInActivity(activity);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogShowsGivenButtonsAndHandsTagOrCancelToNative() {
        AlertDialog dialog = showDialog("Yes", "No");
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("M", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Clicking a button hands its tag to native.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new Object[] {11L, 2}, last("nativeOnButtonClick"));

        dialog = showDialog("Yes", null);
        // A button that was never set stays hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new Object[] {11L, 1}, last("nativeOnButtonClick"));

        dialog = showDialog(null, null);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Cancelling reports only the pointer to nativeOnCancel. The click count stays at two, so
        // cancelling reports no button click.
        dialog.cancel();
        idle();
        assertArrayEquals(new Object[] {11L}, last("nativeOnCancel"));
        assertEquals(2, NativeRuntime.callsTo("nativeOnButtonClick").size());
    }

    /**
     * Builds a Location that is ageMs older than the shadow clock, with the given accuracy.
     */
    private static Location fix(String provider, long ageMs, float accuracy) {
        Location location = new Location(provider);
        location.setTime(ShadowSystem.currentTimeMillis() - ageMs);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void locationRequestsOnMainThreadReportsBestFixAndStops() throws Exception {
        LocationManager manager = (LocationManager) OMApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        OMLocationSource source = new OMLocationSource();
        // startUpdating called off the main thread registers no listener until the main looper
        // runs. With no pointer set yet, nativeOnImmediateLocationUnavailableError is recorded
        // with 0.
        Thread caller = new Thread(() -> source.startUpdating(new Criteria(), 1000, 5));
        caller.start();
        caller.join();
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
        idle();
        assertEquals(Arrays.asList(source), shadow.getLocationUpdateListeners());
        assertArrayEquals(new Object[] {0L}, last("nativeOnImmediateLocationUnavailableError"));

        // GPS is 30 s old with accuracy 50; network is 90 s old with accuracy 10.
        Location gps = fix(LocationManager.GPS_PROVIDER, 30000, 50);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 90000, 10);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // With the pointer still 0, no nativeOnLocationChanged is recorded.
        source.startUpdating(null, 0, 0);
        assertNull(last("nativeOnLocationChanged"));
        setPtr(source, 3);
        source.startUpdating(null, 0, 0);
        // Once the pointer is 3, the more accurate network location is reported even though it is
        // older. When the network location is 300 s old, the GPS one is reported instead.
        assertArrayEquals(new Object[] {3L, network}, last("nativeOnLocationChanged"));
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 300000, 10));
        source.startUpdating(null, 0, 0);
        assertArrayEquals(new Object[] {3L, gps}, last("nativeOnLocationChanged"));

        Location update = fix(LocationManager.GPS_PROVIDER, 0, 5);
        // A live update, delivered after idling, reaches native. stopUpdating then removes the
        // listener.
        shadow.simulateLocation(update);
        idle();
        assertArrayEquals(new Object[] {3L, update}, last("nativeOnLocationChanged"));
        source.stopUpdating();
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void textToSpeechEventsReachNativeWithPointerSetAtThatTime() {
        OMTextToSpeechCreator creator = new OMTextToSpeechCreator(activity);
        TextToSpeech tts = creator.createTextToSpeech();
        // The pointer is set after the engine is created. The events still carry 12 and then 13,
        // so each callback reads the pointer at the moment it fires.
        creator.setNativePtr(12);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertArrayEquals(new Object[] {12L, TextToSpeech.ERROR}, last("nativeOnInitListener"));
        creator.setNativePtr(13);
        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        progress.onStart("u1");
        progress.onDone("u1");
        progress.onError("u2");
        // nativeOnUtteranceStart receives only the pointer, while done and error also receive the
        // utterance id.
        assertArrayEquals(new Object[] {13L}, last("nativeOnUtteranceStart"));
        assertArrayEquals(new Object[] {13L, "u1"}, last("nativeOnUtteranceDone"));
        assertArrayEquals(new Object[] {13L, "u2"}, last("nativeOnUtteranceError"));
    }

    /** Android's scanner, which calls back when a scan completes (Robolectric's never does). */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        static String[] sPaths;
        static MediaScannerConnection.OnScanCompletedListener sListener;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            // These static fields keep the last scan request so the test can finish it by hand.
            sPaths = paths;
            sListener = listener;
        }
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void mediaScanHandsGivenPathAndUriToNative() {
        // The scanner is given the absolute path. Native gets nothing until the scan completes,
        // and then receives the relative path as passed, together with the URI.
        OMMediaScannerHelper.scanMedia("pics/a.jpg");
        String absolute = new File("pics/a.jpg").getAbsolutePath();
        assertArrayEquals(new String[] {absolute}, ShadowScanner.sPaths);
        assertNull(last("nativeOnMediaScanned"));
        Uri uri = Uri.parse("content://media/external/images/media/5");
        ShadowScanner.sListener.onScanCompleted(absolute, uri);
        assertArrayEquals(new Object[] {"pics/a.jpg", uri}, last("nativeOnMediaScanned"));
    }

    @Test
    public void mediaStoreWriteReturnsUriOrDeletesRowOnFailure() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.png");
        // The returned URI string points at a row whose stream holds exactly the three written
        // bytes, so read returns 3.
        Uri uri = Uri.parse(OMMediaStoreHelper.writeImageToMediaStore(resolver, new byte[] {1, 2, 3}, values));
        byte[] back = new byte[4];
        assertEquals(3, resolver.openInputStream(uri).read(back));
        assertArrayEquals(new byte[] {1, 2, 3, 0}, back);

        // The next insert is taken to get id plus one; its stream fails on any write. The write
        // then returns null and deletes exactly that row.
        Uri next = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri) + 1);
        shadowOf(resolver).registerOutputStream(next, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("full");
            }
        });
        assertNull(OMMediaStoreHelper.writeImageToMediaStore(resolver, new byte[] {4}, values));
        assertEquals(Arrays.asList(next), shadowOf(resolver).getDeletedUris());
    }

    @Test
    public void lanIsWifiOrEthernetOnly() {
        ConnectivityManager cm = (ConnectivityManager) OMApplication.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and Ethernet count as LAN and mobile does not. With no active network, the result
        // is false.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(type != ConnectivityManager.TYPE_MOBILE, OMNetworkReachability.isLANConnected());
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(OMNetworkReachability.isLANConnected());
    }
}
