package com.jalsator.runtime;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility class for dispatching input events to native code.
 */
public class OMInputHandler {

    // Input type to tell native code our dispatcher type.
    public static final int MOTION_TYPE_TOUCH = 0;
    /**
     * These type values are passed to native code unchanged, so they must match the native side.
     */
    public static final int MOTION_TYPE_GENERIC_MOTION = 1;
    public static final int MOTION_TYPE_TRACKBALL = 2;

    public static final int KEY_TYPE_KEY = 0;
    public static final int KEY_TYPE_SHORTCUT = 1;

    /**
     * One shared buffer is reused across events. It grows when an event needs more room and never
     * shrinks.
     */
    private static ByteBuffer sDataBuffer;

    /**
     * Stuffs all the data we need off into a direct java.nio.ByteBuffer
     * and sends it off to native code, instead of passing every datapoint
     * as a separate param.
     *
     * Layout of buffer going to native uses the "native" byte order, so
     * that we don't have to swap every int, long, and float.
     *
     * Layout:
     *     PointerId[N] -- 4 bytes each (int)
     *
     *     For H = 0, H < HistoryLength, H++ {  // may not run at all if no historical positions
     *        T[H] -- 8 bytes, long
     *        PointerData[N][H] -- 12 bytes each, x y pressure (floats)
     *     }
     *
     *     long timestamp
     *     PointerData[N] -- 12 bytes each, x y pressure (floats)
     */
    public static boolean dispatchMotionEvent(MotionEvent atEvent, int type) {
        int historySize = atEvent.getHistorySize();
        int count = atEvent.getPointerCount();

        // Example: 2 pointers with 3 history entries need 4*2 + (8+2*12)*3 + 8 + 2*12 = 8 + 96 +
        // 32 = 136 bytes.
        int capacity = ( 4 * count ) + ( 8 + count * 12 ) * historySize + 8 + ( count * 12 );
        if ((sDataBuffer == null) || (sDataBuffer.capacity() < capacity)) {
            sDataBuffer = ByteBuffer.allocateDirect(capacity);
            // Byte order is set only on allocation. clear() below resets the position but keeps
            // this order.
            sDataBuffer.order(ByteOrder.nativeOrder());
        }
        else {
            // A reused buffer may be larger than this event needs, so its capacity is not the data
            // length.
            sDataBuffer.clear();
        }

        for ( int i = 0 ; i < count ; i++ ) {
            sDataBuffer.putInt(atEvent.getPointerId(i));
        }

        // Newest points are at the end.
        for ( int i = 0 ; i < historySize ; i++ ) {
            sDataBuffer.putLong(atEvent.getHistoricalEventTime(i));
            for ( int j = 0 ; j < count ; j++ ) {
                sDataBuffer.putFloat(atEvent.getHistoricalX(j,i));
                sDataBuffer.putFloat(atEvent.getHistoricalY(j,i));
                sDataBuffer.putFloat(atEvent.getHistoricalPressure(j,i));
            }
        }

        sDataBuffer.putLong(atEvent.getEventTime());
        for ( int i = 0 ; i < count ; i++ ) {
            sDataBuffer.putFloat(atEvent.getX(i));
            sDataBuffer.putFloat(atEvent.getY(i));
            sDataBuffer.putFloat(atEvent.getPressure(i));
        }

        // This confirms the size formula matches the bytes actually written before native code
        // reads them.
        if (sDataBuffer.position() != capacity)
            throw new IllegalStateException("requiredSize calculation was broken");

        // The computed size is passed as the byte count because the buffer can be larger than the
        // data.
        return nativeDispatchMotionEvent(type, atEvent.getAction(), count, historySize, sDataBuffer, capacity);
    }
    
    public static boolean dispatchKeyEvent(KeyEvent event, int type) {
        return nativeDispatchKeyEvent( type, event.getAction(), event.getFlags(), event.getKeyCode(),
                event.getUnicodeChar(), event.getMetaState(), event.getEventTime(),
                event.getRepeatCount() );
    }

    private static native boolean nativeDispatchMotionEvent(int type, int action, int numPointers, int historySize, ByteBuffer data, int bytes);
    private static native boolean nativeDispatchKeyEvent(int type, int atAction, int atFlags, int atKeycode,
                                                         int atUnichar, int atMetaState, long atEventTime,
                                                         int atRepeatCount);

    public static boolean isHardwareKeyboardAvailable(){

        // Returns true only for HARDKEYBOARDHIDDEN_NO. The hidden and undefined states both return
        // false.
        return OMApplication.getApplicationContext().getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

}
