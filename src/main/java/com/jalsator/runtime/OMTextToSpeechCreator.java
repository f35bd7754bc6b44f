/*
 * Builds an Android TextToSpeech engine whose initialisation status and utterance progress events
 * are forwarded to native code. Each callback reads mNativePtr when it fires, not when the engine
 * is created, so setNativePtr may be called after createTextToSpeech; any callback that runs
 * before then passes 0.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class OMTextToSpeechCreator {
    private Context mContext;
    /**
     * Handle passed to every native callback; it stays 0 until setNativePtr is called.
     */
    private long mNativePtr = 0;

    private native void nativeOnInitListener(long nativePtr, int code);

    private native void nativeOnUtteranceDone(long nativePtr, String utteranceId);

    private native void nativeOnUtteranceError(long nativePtr, String utteranceId);

    private native void nativeOnUtteranceStart(long nativePtr);

    public OMTextToSpeechCreator(Context context) {
        mContext = context;
    }

    public TextToSpeech createTextToSpeech() {
        TextToSpeech textToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                nativeOnInitListener(mNativePtr, status);
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                nativeOnUtteranceDone(mNativePtr, utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                nativeOnUtteranceError(mNativePtr, utteranceId);
            }

            @Override
            public void onStart(String utteranceId) {
                // Unlike the done and error callbacks, the utterance id is not passed on.
                nativeOnUtteranceStart(mNativePtr);
            }
        });
        return textToSpeech;
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }
}
