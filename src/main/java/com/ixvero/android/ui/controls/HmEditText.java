/*
 * Extends the AppCompat edit text with several hooks. Selection changes go to a list of listeners
 * unless a one-shot ignore flag is set. Cut, copy and paste menu actions are reported to a
 * listener after default handling. Delete key presses from the input method are posted to the
 * default EventBus and passed to an optional callback. setEmojiFilter installs a filter that
 * rejects input containing surrogate or other-symbol characters. The wrapper and filter are inner
 * classes so they can reach the outer listener fields.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HmEditText extends AppCompatEditText {
    private static final String TAG = HmEditText.class.getSimpleName();
    private OnDeleteKeyPressed onDeleteKeyPressed;
    private OnCutCopyPasteListener mOnCutCopyPasteListener;

    public void setOnCutCopyPasteListener(OnCutCopyPasteListener onCutCopyPasteListener) {
        mOnCutCopyPasteListener = onCutCopyPasteListener;
    }

    /**
     * Listeners are called in registration order, and a listener added twice is called twice. The
     * styled-attribute constructors replace this list with a new empty one.
     */
    private List<onSelectionChangedListener> listeners = new ArrayList<>();
    /**
     * One-shot: when set, the next selection change is swallowed and the flag clears itself, so it
     * must be set again before each change to be suppressed.
     */
    public boolean mIgnoreSelection;

    public HmEditText(Context context) {
        super(context);
    }

    public HmEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public HmEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // Reads the HmEditText styleable and takes index 0 as the font name; the TypedArray is
        // recycled afterwards, as the framework requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HmEditText);
        listeners = new ArrayList<>();
        String customFont = a.getString(0);
        setCustomFont(context, customFont);
        a.recycle();
    }

    public void addOnSelectionChangedListener(onSelectionChangedListener listener) {
        listeners.add(listener);
    }

    public boolean setCustomFont(Context ctx, String asset) {
        setTypeface(null);
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        HmLog.d(TAG, "onSelectionChanged", "PHTX1 - selStart: " + selStart);
        if(mIgnoreSelection){
            HmLog.d(TAG, "onSelectionChanged", "PHTX1 - mIgnoreSelection is true - returning");
            mIgnoreSelection = false;
            return;
        }
        // listeners can still be null if this runs during TextView construction, before this
        // class's field initializers have run.
        if(listeners == null || listeners.size() == 0)
            return;
        for (onSelectionChangedListener listener : listeners) {
            listener.onSelectionChanged(selStart, selEnd);
        }
    }

    public OnDeleteKeyPressed getOnDeleteKeyPressed() {
        return onDeleteKeyPressed;
    }

    public void setOnDeleteKeyPressed(OnDeleteKeyPressed onDeleteKeyPressed) {
        this.onDeleteKeyPressed = onDeleteKeyPressed;
    }

    public void setEmojiFilter() {
        // setFilters replaces every existing filter, including any length limit from the layout,
        // with this single filter.
        InputFilter filter0 = new EmojiExcludeFilter();
        setFilters(new InputFilter[]{filter0});
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        if (conn == null) {
            return null;
        }
        // The wrapper is created only when the superclass supplies a connection; a null connection
        // is returned as is, so no input method is attached.
        return new EditTextInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Default handling runs first, so the listener is notified after the text and clipboard
        // have changed; the superclass result is returned whatever the listener does.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.cut:
                onCut();
                break;
            case android.R.id.copy:
                onCopy();
                break;
            case android.R.id.paste:
                onPaste();
                break;
        }
        return consumed;
    }

    public void onCut(){
        if(mOnCutCopyPasteListener != null){
            mOnCutCopyPasteListener.onCut();
        }
    }

    public void onCopy(){
        if(mOnCutCopyPasteListener != null){
            mOnCutCopyPasteListener.onCopy();
        }
    }

    public void onPaste(){
        if(mOnCutCopyPasteListener != null){
            mOnCutCopyPasteListener.onPaste();
        }
    }

    public interface OnCutCopyPasteListener {
        void onCut();

        void onCopy();

        void onPaste();
    }

    public interface OnDeleteKeyPressed {
        void keyPressed();
    }

    public interface onSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    /**
     * Only key events sent through sendKeyEvent are seen here; deletions the input method makes
     * through other connection methods bypass this hook.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // On delete key down, the bus post and the callback run before the event reaches the
            // wrapped connection, and so before the deletion. Every event, including up events, is
            // still passed on.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        EventBus.getDefault().post(new GenericEvent("DelKeyPressed"));
                        if (onDeleteKeyPressed != null) {
                            onDeleteKeyPressed.keyPressed();
                        }
                        break;
                    default:
                        return super.sendKeyEvent(event);
                }
            }
            return super.sendKeyEvent(event);
        }
    }

    /**
     * Rejects the whole inserted chunk, not only the offending characters: returning an empty
     * string drops source from start to end, while null keeps it unchanged. For example, pasting
     * two letters followed by a surrogate pair inserts nothing.
     */
    private class EmojiExcludeFilter implements InputFilter {

        public EmojiExcludeFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }
}
