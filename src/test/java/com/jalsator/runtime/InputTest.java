/*
 * Checks how OMActivity and OMCustomView pass input to native code, seen through the calls
 * NativeRuntime records. A motion event must arrive as one native-order ByteBuffer: the pointer
 * ids first, then, for each sample, its time and each pointer's x, y and pressure. A key event
 * must arrive as its fields, and each soft-keyboard edit as one native call. The tests also cover
 * the hardware keyboard flag following the configuration, one shared custom view, and keyboard
 * calls from other threads throwing IllegalStateException.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.jalsator.stubs.Host;
import com.jalsator.stubs.NativeRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private OMActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
        mActivity = Robolectric.buildActivity(OMActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalsator.runtime")).setup().get();
        NativeRuntime.clear();
    }

    /** Pointer p (id 3 + 2p) at sample h, the newest sample being the current one. */
    private static MotionEvent.PointerCoords[] coords(int pointers, int h) {
        // Each value is distinct, so a mix-up of pointers or samples shows. For example, pointer 1
        // at sample 2 gives x 102, y 102.5 and pressure 0.75.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int p = 0; p < pointers; p++) {
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = 100 * p + h;
            coords[p].y = 100 * p + h + 0.5f;
            coords[p].pressure = 0.25f * (h + 1);
        }
        return coords;
    }

    private static MotionEvent event(int action, int source, int pointers, int history) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        for (int p = 0; p < pointers; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            // The ids 3, 5, 7 and so on don't match the pointer indices, so the buffer must carry
            // the real ids.
            properties[p].id = 3 + 2 * p;
        }
        // Sample 0 at time 1000 becomes the oldest historical sample once batches are added.
        MotionEvent event = MotionEvent.obtain(1000, 1000, action, pointers, properties, coords(pointers, 0), 0, 0, 1, 1, 0, 0, source, 0);
        for (int h = 1; h <= history; h++) {
            // Each addBatch moves the previous sample into history and makes sample h, at 1000 +
            // 10h ms, the current one.
            event.addBatch(1000 + 10 * h, coords(pointers, h), 0);
        }
        return event;
    }

    private static void assertDispatched(NativeRuntime.Call call, int type, int action, int pointers, int history) {
        // The size is 4 bytes per pointer id, then, per sample, 8 for the time and 12 per pointer
        // for three floats. For 2 pointers and 3 history samples that is 8 + (8 + 24) * 4 = 136.
        ByteBuffer expected = ByteBuffer.allocate(4 * pointers + (8 + 12 * pointers) * (history + 1)).order(ByteOrder.nativeOrder());
        for (int p = 0; p < pointers; p++) {
            expected.putInt(3 + 2 * p);
        }
        // Samples are laid out oldest first, so the current sample comes last.
        for (int h = 0; h <= history; h++) {
            expected.putLong(1000 + 10 * h);
            for (MotionEvent.PointerCoords c : coords(pointers, h)) {
                expected.putFloat(c.x).putFloat(c.y).putFloat(c.pressure);
            }
        }
        // Args 0 to 3 are the type, action, pointer count and history count, and arg 5 is the byte
        // length. Arg 4, the buffer, is compared below.
        assertArrayEquals(new Object[] {type, action, pointers, history, expected.capacity()},
                new Object[] {call.args[0], call.args[1], call.args[2], call.args[3], call.args[5]});
        // The order is checked on its own, because array() shows the bytes but not the order they
        // were written in.
        assertEquals(ByteOrder.nativeOrder(), ((ByteBuffer) call.args[4]).order());
        assertArrayEquals(expected.array(), ((ByteBuffer) call.args[4]).array());
    }

    @Test
    public void motionEventsReachNativeCodeLaidOut() {
        // Each dispatch must return true for its source, marking the event as handled.
        assertTrue(mActivity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 2, 3)));
        assertTrue(mActivity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 1, 1)));
        assertTrue(mActivity.dispatchTrackballEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TRACKBALL, 1, 0)));
        List<NativeRuntime.Call> calls = NativeRuntime.callsTo("nativeDispatchMotionEvent");
        assertEquals(3, calls.size());
        assertDispatched(calls.get(0), OMInputHandler.MOTION_TYPE_TOUCH, MotionEvent.ACTION_MOVE, 2, 3);
        assertDispatched(calls.get(1), OMInputHandler.MOTION_TYPE_GENERIC_MOTION, MotionEvent.ACTION_HOVER_MOVE, 1, 1);
        assertDispatched(calls.get(2), OMInputHandler.MOTION_TYPE_TRACKBALL, MotionEvent.ACTION_MOVE, 1, 0);
    }

    @Test
    public void keyAndShortcutEventsReachNativeCode() {
        KeyEvent key = new KeyEvent(500, 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 2, KeyEvent.META_SHIFT_ON);
        assertTrue(mActivity.dispatchKeyEvent(key));
        assertTrue(mActivity.dispatchKeyShortcutEvent(key));
        List<NativeRuntime.Call> calls = NativeRuntime.callsTo("nativeDispatchKeyEvent");
        assertEquals(2, calls.size());
        // The expected fields are action, flags, key code, the shifted character 'A', meta state,
        // the event time 600 (not the down time 500), and the repeat count 2.
        Object[] fields = {KeyEvent.ACTION_DOWN, key.getFlags(), KeyEvent.KEYCODE_A, (int) 'A', KeyEvent.META_SHIFT_ON, 600L, 2};
        // Arg 0 is 0 for the plain key event and 1 for the shortcut, in dispatch order.
        for (int type = 0; type < 2; type++) {
            Object[] args = calls.get(type).args;
            assertEquals(type, args[0]);
            assertArrayEquals(fields, Arrays.copyOfRange(args, 1, 8));
        }
    }

    @Test
    public void hardwareKeyboardFollowsTheConfiguration() {
        Resources resources = OMApplication.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // updateConfiguration makes the app context's resources see the changed hardKeyboardHidden
        // value.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        assertTrue(OMInputHandler.isHardwareKeyboardAvailable());
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        assertFalse(OMInputHandler.isHardwareKeyboardAvailable());
    }

    @Test
    public void oneCustomViewIsAddedAndKeepsTheScreenOn() {
        OMNativeUtil util = new OMNativeUtil();
        OMCustomView view = util.getCustomView();
        // A second call must return the same view, already attached to the content view.
        assertSame(view, util.getCustomView());
        assertSame(mActivity.findViewById(android.R.id.content), view.getParent());
        util.setKeepScreenOn(true);
        assertTrue(view.getKeepScreenOn());
        util.setKeepScreenOn(false);
        assertFalse(view.getKeepScreenOn());
    }

    @Test
    public void softInputAndItsConnectionReachNativeCode() {
        OMCustomView view = new OMNativeUtil().getCustomView();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.showSoftInput(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, 2, 5);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The editor is the custom view's first child and must hold focus.
        View editor = view.getChildAt(0);
        assertTrue(editor.hasFocus());
        // updateSelection(3, 4, ...) replaces whatever selection showSoftInput set, so the
        // EditorInfo filled after restartInput reports 3 and 4.
        view.updateSelection(3, 4, 1, 2);
        view.restartInput();
        EditorInfo info = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(info);
        assertArrayEquals(new int[] {InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, 3, 4},
                new int[] {info.inputType, info.imeOptions, info.initialSelStart, info.initialSelEnd});

        connection.commitText("ab", 1);
        connection.setComposingText("c", 1);
        connection.finishComposingText();
        connection.deleteSurroundingText(1, 2);
        connection.setSelection(3, 4);
        connection.setComposingRegion(5, 6);
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        connection.getTextBeforeCursor(7, 0);
        connection.getTextAfterCursor(8, 0);
        connection.getSelectedText(0);
        // Each begin raises the nesting level and each end lowers it. The first end still leaves
        // one level open and returns true, while the last returns false at level 0.
        assertTrue(connection.beginBatchEdit());
        assertTrue(connection.beginBatchEdit());
        assertTrue(connection.endBatchEdit());
        assertFalse(connection.endBatchEdit());
        StringBuilder calls = new StringBuilder();
        for (NativeRuntime.Call call : NativeRuntime.calls()) {
            // Dropping the shared call prefix and replacing the view's toString with "view" keeps
            // the string the same from run to run.
            calls.append(call.toString().replace("nativeOnInputConnection", "").replace(view.toString(), "view")).append(' ');
        }
        // PerformEditorAction(6) carries EditorInfo.IME_ACTION_DONE. The getters are forwarded as
        // calls too, in the order they were made.
        assertEquals("CommitText(ab, 1) SetComposingText(c, 1) FinishComposing() DeleteSurroundingText(1, 2) "
                + "SetSelection(3, 4) SetComposingRegion(5, 6) PerformEditorAction(6) GetTextBeforeCursor(7, 0) "
                + "GetTextAfterCursor(8, 0) GetSelectedText(0) ChangeBatchNestingLevel(1, true, view) "
                + "ChangeBatchNestingLevel(1, true, view) ChangeBatchNestingLevel(-1, false, view) "
                + "ChangeBatchNestingLevel(-1, false, view) ", calls.toString());

        view.hideSoftInput();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Hiding also removes the editor from the custom view.
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void keyboardCallsRefuseOtherThreads() throws Exception {
        OMNativeUtil util = new OMNativeUtil();
        OMCustomView view = util.getCustomView();
        // Getting the view, showing, restarting, updating the selection and hiding are each run on
        // a worker thread.
        Runnable[] calls = {util::getCustomView, () -> view.showSoftInput(0, 0, 0, 0), view::restartInput,
            () -> view.updateSelection(0, 0, 0, 0), view::hideSoftInput};
        StringBuilder refused = new StringBuilder();
        Thread thread = new Thread(() -> {
            for (Runnable call : calls) {
                try {
                    call.run();
                } catch (IllegalStateException e) {
                    refused.append('x');
                }
            }
        });
        thread.start();
        thread.join();
        // One x per call, so all five must throw IllegalStateException.
        assertEquals("xxxxx", refused.toString());
    }
}
