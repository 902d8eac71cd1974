/*
 * Forwards every key that reaches onKeyPreIme to an optional listener before the input method sees
 * it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that passes the keys it sees before the input method to a listener, so that BACK
 * while the keyboard is up reaches it.
 */
public class EditTextIme extends EditText {

    public interface OnImeListener {
        void onImeKey(int keyCode, KeyEvent event);
    }

    /**
     * Null until set; keys then pass through with no listener called.
     */
    private OnImeListener onImeListener;

    public EditTextIme(Context context) {
        super(context);
    }

    public EditTextIme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextIme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeListener(OnImeListener listener) {
        this.onImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onImeListener != null)
            onImeListener.onImeKey(keyCode, event);
        // The listener only observes: the result still comes from the superclass, so the key goes
        // on to its normal handling whatever the listener does.
        return super.onKeyPreIme(keyCode, event);
    }
}
