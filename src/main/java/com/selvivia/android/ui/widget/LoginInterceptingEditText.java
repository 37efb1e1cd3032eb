/*
 * Edit text that lets a registered listener take the Back key before the input method handles it.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.selvivia.android.ui.widget.typeface.TypefaceEditText;

public class LoginInterceptingEditText extends TypefaceEditText {

    public interface BackInterceptListener {
        public void backEventIntercepted();
    }

    public LoginInterceptingEditText(Context context) {
        super(context);
    }

    public LoginInterceptingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginInterceptingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back is routed to the listener; the press and every other key go to
        // dispatchKeyEvent.
        return (keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP
                ?
                handleBackEvent()
                :
                super.dispatchKeyEvent(event);
    }

    private BackInterceptListener mOnBackInterceptListener;

    public void setBackInterceptListener(final BackInterceptListener listener){
        mOnBackInterceptListener = listener;
    }

    /**
     * Returns true to consume the event when a listener is set; with none it returns false and
     * Back continues to the input method as usual.
     */
    private boolean handleBackEvent() {
        if (mOnBackInterceptListener != null)  {
            mOnBackInterceptListener.backEventIntercepted();
            return true;
        }
        return false;
    }

}
