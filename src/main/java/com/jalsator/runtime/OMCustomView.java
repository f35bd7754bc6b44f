/*
 * Lets native code drive the soft keyboard without a real text field. showSoftInput installs a
 * bare focusable PseudoEditorView as the only child and asks the InputMethodManager to show the
 * keyboard for it; hideSoftInput hides the keyboard and removes the child; restartInput and
 * updateSelection notify the manager about the current child. When the keyboard connects,
 * onCreateInputConnection fills EditorInfo from the stored type, IME options and selection, and
 * returns a connection whose editing calls go to static native methods instead of a Java text
 * buffer. The public methods throw unless called on the main looper, and a null mEditorView means
 * no keyboard session is active.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * OMCustomView hosts a pseudo editor view and forwards
 * soft keyboard input to native code.
 */
public class OMCustomView extends FrameLayout {
    /**
     * Current pseudo editor, or null when none is shown; a new one replaces it on each
     * showSoftInput.
     */
    private PseudoEditorView mEditorView;
    /**
     * Selection reported to the keyboard through EditorInfo the next time it creates an input
     * connection.
     */
    private int mInitialSelStart;
    private int mInitialSelEnd;
    /**
     * Static switch for LogKeyboard; while false, every keyboard trace is skipped, though callers
     * still build the message strings.
     */
    private static boolean LOG_ENABLED = false;

    public OMCustomView(Context context) {
        super(context);
    }

    private void LogKeyboard(String message) {
        if(LOG_ENABLED) {
            Log.i("jalsator", message);
        }
    }

    public void hideSoftInput() {
        // Comparing loopers rejects calls from any other thread, so the view and input method
        // calls below are only made on the main thread.
        if(OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("hideSoftInput must be called on the main thread");
        }

        LogKeyboard("hideSoftInput()");

        // Hiding needs the editor's window token, so it is skipped when no editor exists; the
        // child is removed either way.
        if(mEditorView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditorView.getWindowToken(), 0);
        }

        // Clearing the field turns restartInput and updateSelection into no-ops until the next
        // showSoftInput.
        mEditorView = null;
        removeAllViews();
    }

    public void restartInput() {
        if(OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("restartInput must be called on the main thread");
        }

        LogKeyboard("restartInput()");

        if( mEditorView != null ) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Makes the keyboard drop its connection and call onCreateInputConnection again, which
            // picks up the current mInitialSel values.
            imm.restartInput(mEditorView);
        }
    }

    private static native boolean nativeOnInputConnectionCommitText(String text, int newCursorPosition);
    private static native boolean nativeOnInputConnectionSetComposingText(String text, int cursorPosition);
    private static native boolean nativeOnInputConnectionFinishComposing();
    private static native String nativeOnInputConnectionGetTextAfterCursor(int length, int flags);
    private static native String nativeOnInputConnectionGetTextBeforeCursor(int length, int flags);
    private static native String nativeOnInputConnectionGetSelectedText(int flags);
    private static native int nativeOnInputConnectionGetCursorCapsMode(int cursorCapsMode);
    private static native boolean nativeOnInputConnectionDeleteSurroundingText(int leftLength, int rightLength);
    private static native boolean nativeOnInputConnectionSetSelection(int start, int end);
    /**
     * delta is +1 from beginBatchEdit and -1 from endBatchEdit; only endBatchEdit uses the
     * returned level.
     */
    private static native int nativeOnInputConnectionChangeBatchNestingLevel(int delta, boolean calledFromBeginBatchEdit, OMCustomView callingView);
    private static native boolean nativeOnInputConnectionSetComposingRegion(int start, int end);
    private static native boolean nativeOnInputConnectionPerformEditorAction(int editorAction);

    public void showSoftInput(int type, int imeOptions, int initialSelStart, int initialSelEnd) {
        if(OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("showSoftInput must be called on the main thread");
        }

        LogKeyboard("showSoftInput(" + type + ", " + imeOptions + ", " + initialSelStart + ", " + initialSelEnd + ")");

        // Stored before the editor is created because onCreateInputConnection reads them when the
        // keyboard attaches.
        mInitialSelStart = initialSelStart;
        mInitialSelEnd = initialSelEnd;

        // Any earlier editor is discarded, so the new type and options start a fresh connection
        // instead of reusing the old one.
        removeAllViews();
        mEditorView = new PseudoEditorView(getContext());
        mEditorView.setType(type);
        mEditorView.setImeOptions(imeOptions);

        addView(mEditorView);
        // Focus is requested before showSoftInput because the manager acts on the view that holds
        // input focus.
        mEditorView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditorView, 0);
    }

    public void updateSelection(int oldSelStart, int oldSelEnd,
                                int newSelStart, int newSelEnd) {
        if(OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("updateSelection must be called on the main thread");
        }

        LogKeyboard("updateSelection(" + oldSelStart + "," + oldSelEnd + "," + newSelStart + "," + newSelEnd + ")");

        // The old selection becomes the initial one for any connection created later, for example
        // after restartInput; the manager still receives both old and new values.
        mInitialSelStart = oldSelStart;
        mInitialSelEnd = oldSelEnd;

        if( mEditorView != null ) {
            LogKeyboard("updateSelection actually is working");

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.updateSelection(mEditorView, oldSelStart, oldSelEnd, newSelStart, newSelEnd);
        }
    }

    /**
     * Inner class so the connection can read the outer view's selection fields and pass
     * OMCustomView.this to native code.
     */
    class PseudoEditorView extends View {
        private int mType;
        private int mImeOptions;

        public PseudoEditorView(Context context) {
            super(context);
            // Focusable in touch mode so requestFocus succeeds even while the device is in touch
            // mode.
            setFocusableInTouchMode(true);
        }

        public int getType() {
            return mType;
        }

        public int getImeOptions() {
            return mImeOptions;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
            // The keyboard reads these fields once per connection, so later setType or
            // setImeOptions calls take effect only after restartInput or a new showSoftInput.
            editorInfo.inputType = mType;
            editorInfo.imeOptions = mImeOptions;
            editorInfo.initialSelStart = mInitialSelStart;
            editorInfo.initialSelEnd = mInitialSelEnd;

            // The false argument makes BaseInputConnection a non-full editor; overridden editing
            // calls go to native code, while the super calls keep the base class behaviour.
            return new BaseInputConnection(this, false) {
                @Override
                public boolean beginBatchEdit() {
                    LogKeyboard("beginBatchEdit");
                    // Always reports success; the nesting depth is tracked only on the native
                    // side.
                    nativeOnInputConnectionChangeBatchNestingLevel(1, true, OMCustomView.this);
                    return true;
                }

                @Override
                public boolean clearMetaKeyStates(int states) {
                    LogKeyboard("clearMetaKeyStates(" + states + ")");
                    return super.clearMetaKeyStates(states);
                }

                @Override
                public boolean commitCompletion(CompletionInfo info) {
                    LogKeyboard("commitCompletion("
                             + "label=" + info.getLabel() + ", "
                             + "text=" + info.getText() + ", "
                             + "position=" + info.getPosition() + ", "
                             + "id=" + info.getId() + ")");
                    return super.commitCompletion(info);
                }

                @Override
                public boolean commitCorrection(CorrectionInfo info) {
                    LogKeyboard("commitCorrection("
                             + "oldText=" + info.getOldText() + ", "
                             + "newText=" + info.getNewText() + ", "
                             + "offset=" + info.getOffset() + ")");
                    return super.commitCorrection(info);
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    LogKeyboard("commitText("
                                + text + ", "
                                + newCursorPosition + ")" );
                    // Null text stays null across the native call; any other CharSequence loses
                    // its spans when converted to String.
                    return nativeOnInputConnectionCommitText(text == null ? null : text.toString(), newCursorPosition);
                }

                @Override
                public boolean deleteSurroundingText(int leftLength, int rightLength) {
                    LogKeyboard("deleteSurroundingText(" + leftLength + ", " + rightLength + ")");
                    return nativeOnInputConnectionDeleteSurroundingText(leftLength, rightLength);
                }

                @Override
                public boolean endBatchEdit() {
                    LogKeyboard("endBatchEdit");
                    // Returns true only when the native call returns a level above zero.
                    return (nativeOnInputConnectionChangeBatchNestingLevel(-1, false, OMCustomView.this) > 0);
                }

                @Override
                public boolean finishComposingText() {
                    LogKeyboard("finishComposingText");
                    return nativeOnInputConnectionFinishComposing();
                }

                @Override
                public int getCursorCapsMode(int reqModes) {
                    LogKeyboard("getCursorCapsMode(" + reqModes + ")");
                    // The caps mode comes entirely from native code, based on reqModes.
                    int rc = nativeOnInputConnectionGetCursorCapsMode(reqModes);
                    LogKeyboard("return value of getCursorCapsMode: " + rc);
                    return rc;
                }

                @Override
                public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                    LogKeyboard("getExtractedText("
                                + "[flags=" + request.flags + ", "
                                + "hintMaxChars=" + request.hintMaxChars + ", "
                                + "hintMaxLines=" + request.hintMaxLines + ", "
                                + "token=" + request.token + "], "
                                + flags + ")");
                    // Not forwarded to native code; the base class answer is returned.
                    return super.getExtractedText(request, flags);
                }

                @Override
                public CharSequence getSelectedText(int flags) {
                    LogKeyboard("getSelectedText(" + flags + ")");
                    String rc = nativeOnInputConnectionGetSelectedText(flags);
                    LogKeyboard("return value for getSelectedText: " + rc);
                    return rc;
                }

                @Override
                public CharSequence getTextAfterCursor(int length, int flags) {
                    LogKeyboard("getTextAfterCursor(" + length + ", " + flags + ")");
                    String rc = nativeOnInputConnectionGetTextAfterCursor(length, flags);
                    LogKeyboard("return value for getTextAfterCursor: " + rc);
                    return  rc;
                }

                @Override
                public CharSequence getTextBeforeCursor(int length, int flags) {
                    LogKeyboard("getTextBeforeCursor(" + length + ", " + flags + ")");
                    String rc = nativeOnInputConnectionGetTextBeforeCursor(length, flags);
                    LogKeyboard("return value for getTextBeforeCursor: " + rc);
                    return rc;
                }

                @Override
                public boolean performContextMenuAction(int id) {
                    LogKeyboard("performContextMenuAction(" + id + ")");
                    return super.performContextMenuAction(id);
                }

                @Override
                public boolean performEditorAction(int editorAction) {
                    LogKeyboard("performEditorAction(" + editorAction + ")");
                    return nativeOnInputConnectionPerformEditorAction(editorAction);
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    LogKeyboard("sendKeyEvent(" + event + ")");
                    // Key events go through the base class, not through any of the native
                    // callbacks above.
                    return super.sendKeyEvent(event);
                }

                @Override
                public boolean setComposingRegion(int start, int end) {
                    LogKeyboard("setComposingRegion(" + start + ", " + end + ")");
                    return nativeOnInputConnectionSetComposingRegion(start, end);
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    LogKeyboard("setComposingText(" + text + ", " + newCursorPosition + ")");
                    return nativeOnInputConnectionSetComposingText(text == null ? null : text.toString(), newCursorPosition);
                }

                @Override
                public boolean setSelection(int start, int end) {
                    LogKeyboard("setSelection(" + start + ", " + end + ")");
                    return  nativeOnInputConnectionSetSelection(start, end);
                }
            };
        }

        /**
         * Only affects the EditorInfo of connections created after this call.
         */
        public void setType(int type) {
            mType = type;
        }

        public void setImeOptions(int imeOptions) {
            mImeOptions = imeOptions;
        }
    }
}
