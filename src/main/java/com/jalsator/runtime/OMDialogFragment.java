/*
 * Builds an alert dialog from values stored in the fragment's argument Bundle and reports button
 * clicks and cancellation to native code through a stored native pointer. Callers set the pointer,
 * title, message and buttons with the setters and then call showInActivity. onCreateDialog reads
 * the Bundle only when the dialog is created.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

public class OMDialogFragment extends DialogFragment {
    private static final String FRAGMENT_TAG = "OMDialogFragmentTag";

    private static final String MESSAGE = "message";
    private static final String NEGATIVE_BUTTON_TAG = "negativeButtonTag";
    private static final String NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    private static final String POSITIVE_BUTTON_TAG = "positiveButtonTag";
    private static final String POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    private static final String TITLE = "title";

    /**
     * Passed back unchanged with every click and cancel; it stays 0 until setNativePtr is called.
     */
    long mNativePtr = 0;

    public OMDialogFragment() {
        super();
        // An empty Bundle is set up front so the setters can call getArguments without a null
        // check.
        setArguments(new Bundle());
    }

    @Override
    public Dialog onCreateDialog(Bundle instance) {
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        // Material light dialog on Lollipop and later, Holo light before that.
        int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog : android.R.style.Theme_Holo_Light_Dialog;
        String positiveButtonTitle = getArguments().getString(POSITIVE_BUTTON_TITLE);
        String negativeButtonTitle = getArguments().getString(NEGATIVE_BUTTON_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), theme));

        builder.setTitle(title);
        builder.setMessage(message);
        // A button is added only when its title was set; its tag is read now and captured by the
        // listener.
        if(positiveButtonTitle != null) {
            final int tag = getArguments().getInt(POSITIVE_BUTTON_TAG);
            builder.setPositiveButton(positiveButtonTitle, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    nativeOnButtonClick(mNativePtr, tag);
                }
            });
        }

        if(negativeButtonTitle != null) {
            final int tag = getArguments().getInt(NEGATIVE_BUTTON_TAG);
            builder.setNegativeButton(negativeButtonTitle, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    nativeOnButtonClick(mNativePtr, tag);
                }
            });
        }
        return builder.create();
    }

    public native void nativeOnButtonClick(long nativePtr, int buttonTag);

    public native void nativeOnCancel(long nativePtr);

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the dialog is cancelled, for example by back; button clicks report through
        // nativeOnButtonClick instead.
        nativeOnCancel(mNativePtr);
    }

    public void setMessage(String message) {
        getArguments().putString(MESSAGE, message);
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public void setNegativeButton(String title, int tag) {
        getArguments().putString(NEGATIVE_BUTTON_TITLE, title);
        getArguments().putInt(NEGATIVE_BUTTON_TAG, tag);
    }

    public void setPositiveButton(String title, int tag) {
        getArguments().putString(POSITIVE_BUTTON_TITLE, title);
        getArguments().putInt(POSITIVE_BUTTON_TAG, tag);
    }

    public void setTitle(String title) {
        getArguments().putString(TITLE, title);
    }

    public void showInActivity(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.add(this, FRAGMENT_TAG);
        // State loss is allowed so showing after the activity has saved its state does not throw;
        // FRAGMENT_TAG names the fragment in the manager.
        trans.commitAllowingStateLoss();
    }
}
