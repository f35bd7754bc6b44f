package com.jalsator.runtime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens an SMS app with pre-populated fields and reports back to native code.
 */
public class OMMessageSender implements OMActivityLifecycleHandler.ActivityIntentResultHandler {

    // Message tag
    private final String TAG = "jalsator";

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // Every result reaches native code as MFMessageComposeResultCancelled, and resultCode is
        // not read.
        nativeOnMessageFinish(mNativePtr, MFMessageComposeResultCancelled); // TODO: Fill in based on resultCode.
    }

    /**
     * Opens an sms app on the system to allow the user to send an sms
     * with the supplied fields pre-populated.
     *
     * @param body Message body.
     * @param recipients Recipients of the sms
     */
    public void showSMS(String body, String[] recipients) {
        // Each recipient is followed by ';'. For example, {"555","777"} gives "smsto:555;777;".
        // Null recipients give "smsto:".
        StringBuffer uri = new StringBuffer();
        uri.append("smsto:");

        if( recipients != null ) {
            for (String recipient : recipients) {
                uri.append(recipient);
                uri.append(";");
            }
        }

        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));

        if(body != null) {
            // "sms_body" is the extra SMS apps read to prefill the text.
            intent.putExtra("sms_body", body);
        }

        try {
            OMActivityLifecycleHandler.startActivityForResult(this, intent);
        } catch (ActivityNotFoundException anf) {
            Log.e(TAG, "Couldn't find application that responds to smsto://. SMS won't be send.");
        }
    }

    // Reports the result to the native peer when the activity is finished
    private native void nativeOnMessageFinish(long messageSender, int result);

    // Store native pointer to be called at activity result
    private long mNativePtr = 0;

    // Result code reported to the native peer
    private static final int MFMessageComposeResultCancelled = 0;

    /**
     * Used to store the pointer to the native version of this OMMessageSender,
     * which receives the result code of the messages activity.
     *
     * @param aPtr Pointer to the native version of this OMMessageSender
     */
    private void setNativePtr(long aPtr) {
        // Until this is set, mNativePtr is 0, and that 0 is passed to nativeOnMessageFinish.
        mNativePtr = aPtr;
    }
}
