// Stand-in for the Digits SDK's sign-in button (Fabric; not served by any registry). Phone
// sign-in is not available in this build: a click reports failure to the callback.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * With no callback set, a click here only logs a warning.
 */
public class DigitsAuthButton extends Button {

    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        super(context);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) {
                    Log.w("DigitsAuthButton", "Clicked with no callback set; Digits sign-in is not available");
                } else {
                    Digits.reportUnavailable(callback);
                }
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }
}
