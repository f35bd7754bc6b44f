/*
 * Stand-in for the jalsator native runtime behind the JNI methods, which is not rebuilt here.
 * Robolectric instruments com.jalsator.runtime (robolectric.properties), and these shadows play its
 * native methods: each call that carries a job's result is recorded with its arguments, so that a
 * run or a test can read what reached native code. Where native code would answer, the answer is
 * the plainest one.
 */
package com.jalsator.stubs;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.Surface;

import com.jalsator.runtime.OMActivityLifecycleHandler;
import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.OMCustomView;
import com.jalsator.runtime.OMDialogFragment;
import com.jalsator.runtime.OMImagePicker;
import com.jalsator.runtime.OMInputHandler;
import com.jalsator.runtime.OMLifecycleEvents;
import com.jalsator.runtime.OMLocationSource;
import com.jalsator.runtime.OMMailSender;
import com.jalsator.runtime.OMMediaScannerHelper;
import com.jalsator.runtime.OMMessageSender;
import com.jalsator.runtime.OMPermissionsManager;
import com.jalsator.runtime.OMProcessServiceHandler;
import com.jalsator.runtime.OMProcessServiceHelper;
import com.jalsator.runtime.OMSurfaceView;
import com.jalsator.runtime.OMTextToSpeechCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class NativeRuntime {
    /** One native call: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args).replaceFirst("^\\[(.*)\\]$", "($1)");
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();
    private static final Semaphore sMainEnds = new Semaphore(0);
    private static int sBatchNestingLevel;

    static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
        NativeRuntime.class.notifyAll();
    }

    /** Every native call so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(sCalls);
    }

    /** The calls of one native method, in order. */
    public static synchronized List<Call> callsTo(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    /** Waits up to ten seconds for a call of that method from another thread; null if none came. */
    public static synchronized Call awaitCall(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        List<Call> calls;
        while ((calls = callsTo(name)).isEmpty() && System.currentTimeMillis() < deadline) {
            NativeRuntime.class.wait(100);
        }
        return calls.isEmpty() ? null : calls.get(0);
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    /** Ends one running native main, as the native program returning from main. */
    public static void endMain() {
        sMainEnds.release();
    }

    @Implements(OMApplication.class)
    public static class ShadowOMApplication {
        @Implementation
        protected static void _handleBackgroundLaunch() {
            record("_handleBackgroundLaunch");
        }

        @Implementation
        protected static void _handleIntent(Intent intent, boolean copyNSUDLaunchData) {
            record("_handleIntent", intent, copyNSUDLaunchData);
        }

        @Implementation
        protected static void faultyLoad(String libraryDir, String apkFilePath, String libraryName, boolean faultyLoadFlag) {
            record("faultyLoad", libraryDir, apkFilePath, libraryName, faultyLoadFlag);
        }

        /** No ui-thread request queue stands behind this runtime. */
        @Implementation
        protected static long uiMain() {
            return 0;
        }
    }

    @Implements(OMActivityLifecycleHandler.class)
    public static class ShadowOMActivityLifecycleHandler {
        @Implementation
        protected static void nativeOnActivityResult(int resultCode, Intent data, int nativeRequestCode) {
            record("nativeOnActivityResult", resultCode, data, nativeRequestCode);
        }
    }

    @Implements(OMPermissionsManager.class)
    public static class ShadowOMPermissionsManager {
        @Implementation
        protected static void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            record("nativeOnRequestPermissionsResult", requestCode, permissions, grantResults);
        }
    }

    @Implements(OMProcessServiceHandler.class)
    public static class ShadowOMProcessServiceHandler {
        /** The native program's main: reports creation, then runs until endMain(), and returns 0. */
        @Implementation
        protected static int nativeStart(int[] fds, byte[] data) {
            record("nativeStart", fds, data);
            OMProcessServiceHandler.setCreationResult(true);
            sMainEnds.acquireUninterruptibly();
            return 0;
        }
    }

    @Implements(OMProcessServiceHelper.class)
    public static class ShadowOMProcessServiceHelper {
        @Implementation
        protected static void TEST() {
            record("TEST");
        }

        @Implementation
        protected static void nativeOnProcessCreate(long handler, int pid) {
            record("nativeOnProcessCreate", handler, pid);
        }

        @Implementation
        protected static void nativeOnProcessDestroy(long handler) {
            record("nativeOnProcessDestroy", handler);
        }
    }

    @Implements(OMInputHandler.class)
    public static class ShadowOMInputHandler {
        /** Records the buffer's bytes as they are at the call; native code handles every event. */
        @Implementation
        protected static boolean nativeDispatchMotionEvent(int type, int action, int numPointers, int historySize, ByteBuffer data, int bytes) {
            ByteBuffer copy = ByteBuffer.allocate(bytes).order(data.order());
            ByteBuffer source = data.duplicate();
            source.position(0).limit(bytes);
            copy.put(source).flip();
            record("nativeDispatchMotionEvent", type, action, numPointers, historySize, copy, bytes);
            return true;
        }

        @Implementation
        protected static boolean nativeDispatchKeyEvent(int type, int atAction, int atFlags, int atKeycode,
                                                        int atUnichar, int atMetaState, long atEventTime,
                                                        int atRepeatCount) {
            record("nativeDispatchKeyEvent", type, atAction, atFlags, atKeycode, atUnichar, atMetaState, atEventTime, atRepeatCount);
            return true;
        }
    }

    /** The editor's text lives in native code, which this stand-in has none of: it reads as empty. */
    @Implements(OMCustomView.class)
    public static class ShadowOMCustomView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeOnInputConnectionCommitText(String text, int newCursorPosition) {
            record("nativeOnInputConnectionCommitText", text, newCursorPosition);
            return true;
        }

        @Implementation
        protected static boolean nativeOnInputConnectionSetComposingText(String text, int cursorPosition) {
            record("nativeOnInputConnectionSetComposingText", text, cursorPosition);
            return true;
        }

        @Implementation
        protected static boolean nativeOnInputConnectionFinishComposing() {
            record("nativeOnInputConnectionFinishComposing");
            return true;
        }

        @Implementation
        protected static String nativeOnInputConnectionGetTextAfterCursor(int length, int flags) {
            record("nativeOnInputConnectionGetTextAfterCursor", length, flags);
            return "";
        }

        @Implementation
        protected static String nativeOnInputConnectionGetTextBeforeCursor(int length, int flags) {
            record("nativeOnInputConnectionGetTextBeforeCursor", length, flags);
            return "";
        }

        @Implementation
        protected static String nativeOnInputConnectionGetSelectedText(int flags) {
            record("nativeOnInputConnectionGetSelectedText", flags);
            return "";
        }

        @Implementation
        protected static int nativeOnInputConnectionGetCursorCapsMode(int cursorCapsMode) {
            record("nativeOnInputConnectionGetCursorCapsMode", cursorCapsMode);
            return 0;
        }

        @Implementation
        protected static boolean nativeOnInputConnectionDeleteSurroundingText(int leftLength, int rightLength) {
            record("nativeOnInputConnectionDeleteSurroundingText", leftLength, rightLength);
            return true;
        }

        @Implementation
        protected static boolean nativeOnInputConnectionSetSelection(int start, int end) {
            record("nativeOnInputConnectionSetSelection", start, end);
            return true;
        }

        /** Keeps the batch-edit nesting level and returns it. */
        @Implementation
        protected static int nativeOnInputConnectionChangeBatchNestingLevel(int delta, boolean calledFromBeginBatchEdit, OMCustomView callingView) {
            record("nativeOnInputConnectionChangeBatchNestingLevel", delta, calledFromBeginBatchEdit, callingView);
            synchronized (NativeRuntime.class) {
                sBatchNestingLevel += delta;
                return sBatchNestingLevel;
            }
        }

        @Implementation
        protected static boolean nativeOnInputConnectionSetComposingRegion(int start, int end) {
            record("nativeOnInputConnectionSetComposingRegion", start, end);
            return true;
        }

        @Implementation
        protected static boolean nativeOnInputConnectionPerformEditorAction(int editorAction) {
            record("nativeOnInputConnectionPerformEditorAction", editorAction);
            return true;
        }
    }

    @Implements(OMDialogFragment.class)
    public static class ShadowOMDialogFragment {
        @Implementation
        protected void nativeOnButtonClick(long nativePtr, int buttonTag) {
            record("nativeOnButtonClick", nativePtr, buttonTag);
        }

        @Implementation
        protected void nativeOnCancel(long nativePtr) {
            record("nativeOnCancel", nativePtr);
        }
    }

    @Implements(OMImagePicker.class)
    public static class ShadowOMImagePicker {
        @Implementation
        protected void nativeOnImagePicked(long picker, String imagePath, Uri imageURI) {
            record("nativeOnImagePicked", picker, imagePath, imageURI);
        }
    }

    @Implements(OMLocationSource.class)
    public static class ShadowOMLocationSource {
        @Implementation
        protected void nativeOnLocationChanged(long locationSource, Location location) {
            record("nativeOnLocationChanged", locationSource, location);
        }

        @Implementation
        protected void nativeOnImmediateLocationUnavailableError(long locationSource) {
            record("nativeOnImmediateLocationUnavailableError", locationSource);
        }
    }

    @Implements(OMMailSender.class)
    public static class ShadowOMMailSender {
        @Implementation
        protected void nativeOnMailFinish(long mailer, int result) {
            record("nativeOnMailFinish", mailer, result);
        }
    }

    @Implements(OMMessageSender.class)
    public static class ShadowOMMessageSender {
        @Implementation
        protected void nativeOnMessageFinish(long mailer, int result) {
            record("nativeOnMessageFinish", mailer, result);
        }
    }

    @Implements(OMMediaScannerHelper.class)
    public static class ShadowOMMediaScannerHelper {
        @Implementation
        protected static void nativeOnMediaScanned(String filePath, Uri uri) {
            record("nativeOnMediaScanned", filePath, uri);
        }
    }

    @Implements(OMTextToSpeechCreator.class)
    public static class ShadowOMTextToSpeechCreator {
        @Implementation
        protected void nativeOnInitListener(long nativePtr, int code) {
            record("nativeOnInitListener", nativePtr, code);
        }

        @Implementation
        protected void nativeOnUtteranceDone(long nativePtr, String utteranceId) {
            record("nativeOnUtteranceDone", nativePtr, utteranceId);
        }

        @Implementation
        protected void nativeOnUtteranceError(long nativePtr, String utteranceId) {
            record("nativeOnUtteranceError", nativePtr, utteranceId);
        }

        @Implementation
        protected void nativeOnUtteranceStart(long nativePtr) {
            record("nativeOnUtteranceStart", nativePtr);
        }
    }

    @Implements(OMSurfaceView.class)
    public static class ShadowOMSurfaceView extends ShadowSurfaceView {
        @Implementation
        protected static void nativeOnSurfaceCreated(Surface surface) {
            record("nativeOnSurfaceCreated", surface);
        }

        @Implementation
        protected static void nativeOnSurfaceChanged(Surface surface, int format, int width, int height) {
            record("nativeOnSurfaceChanged", surface, format, width, height);
        }

        @Implementation
        protected static void nativeOnSurfaceDestroyed() {
            record("nativeOnSurfaceDestroyed");
        }
    }

    @Implements(OMLifecycleEvents.class)
    public static class ShadowOMLifecycleEvents {
        @Implementation
        protected static void nativeOnGlobalLayout(int left, int top, int right, int bottom) {
            record("nativeOnGlobalLayout", left, top, right, bottom);
        }

        @Implementation
        protected static void nativeOnTrimMemory(int level) {
            record("nativeOnTrimMemory", level);
        }
    }
}
