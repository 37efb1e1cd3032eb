/*
 * An edit text that hands the release of the back key to a listener before the input method sees
 * it, so the listener, not the keyboard, decides what back does.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TXTInterceptingEditText extends EditText {

    private BackInterceptListener mOnBackInterceptListener;

    public interface BackInterceptListener {
        void backEventIntercepted();
    }

    public TXTInterceptingEditText(Context context) {
        super(context);
    }

    public TXTInterceptingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TXTInterceptingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {

            // With a listener set, the event is consumed; without one, false lets the input method
            // handle back as usual.
            if (mOnBackInterceptListener != null) {
                mOnBackInterceptListener.backEventIntercepted();
                return true;
            } else {
                return false;
            }
        } else {
            // Other keys, and the press of back, are passed to dispatchKeyEvent and its result is
            // returned.
            return super.dispatchKeyEvent(event);
        }
    }

    public void setBackInterceptListener(BackInterceptListener backInterceptListener) {
        mOnBackInterceptListener = backInterceptListener;
    }

}
