package com.jalsator.runtime;

import android.content.Intent;
import android.util.Log;

/**
 * Opens a mail app with pre-populated fields and reports back to native code.
 */
public class OMMailSender implements OMActivityLifecycleHandler.ActivityIntentResultHandler {

    /**
     * Every result, whatever resultCode is, reaches native code as MFMailComposeResultCancelled,
     * and data is not read.
     */
    @Override
    public void onActivityResult(int resultCode, Intent data) {
        nativeOnMailFinish(mNativePtr, MFMailComposeResultCancelled);
    }

    /**
     * Attachments are only logged and never added to the intent.
     */
    void addAttachment() {
        Log.w("jalsator", "OMMailSender.addAttachment NYI, ignoring");
    }

    /**
     * Opens an email app on the system to allow the user to send an email
     * with the supplied fields pre-populated.
     *
     * @param subject Subject of the email.  If null, no Subject field is set.
     * @param toRecipients Addresses to send to.  If null, no To field is set.
     * @param ccRecipients Addresses to CC send to.  If null, no Cc field is set.
     * @param bccRecipients Addresses to BCC send to.  If null, no Bcc field is set.
     * @param body Message body.  If null, no body field is set
     * @param plainText true sends the body as text/plain, false as text/html
     */
    public void showEmail(
            String subject,
            String[] toRecipients,
            String[] ccRecipients,
            String[] bccRecipients,
            String body,
            boolean plainText)
    {
        // The recipient extras take String arrays, and each field is set only when its argument is
        // non-null.
        Intent i = new Intent(Intent.ACTION_SEND);

        // The MIME type decides which apps offer to handle the send.
        if (plainText) {
            i.setType("text/plain");
        } else {
            i.setType("text/html");
        }

        if (toRecipients != null) {
            i.putExtra(Intent.EXTRA_EMAIL, toRecipients);
        }

        if (ccRecipients != null) {
            i.putExtra(Intent.EXTRA_CC, ccRecipients);
        }

        if (bccRecipients != null) {
            i.putExtra(Intent.EXTRA_BCC, bccRecipients);
        }

        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            i.putExtra(Intent.EXTRA_TEXT, body);
        }

        // launch mail app
        OMActivityLifecycleHandler.startActivityForResult(this, i);
    }

    // Reports the result to the native peer when the activity is finished
    private native void nativeOnMailFinish(long mailer, int result);

    // Result code reported to the native peer
    private static final int MFMailComposeResultCancelled = 0;

    // store native pointer to be called at activity result
    private long mNativePtr = 0;

    /**
     * Used to store the pointer to the native version of this OMMailSender,
     * which receives the result code of the mail activity.
     *
     * @param aPtr Pointer to the native version of this OMMailSender
     */
    private void setNativePtr(long aPtr) {
        // Until this is set, mNativePtr is 0, and that 0 is passed to nativeOnMailFinish.
        mNativePtr = aPtr;
    }
}
