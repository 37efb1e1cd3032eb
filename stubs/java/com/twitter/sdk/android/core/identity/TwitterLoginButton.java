// Stand-in for Twitter Kit's sign-in button (Fabric; not served by any registry). Sign-in is not
// available in this build: a click reports failure to the callback, on the main thread.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        init();
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUnavailable();
            }
        });
    }

    /**
     * A null callback is accepted here, while Twitter Kit's setCallback rejects it with an
     * IllegalArgumentException.
     */
    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** No sign-in activity is ever started, so there is no result to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void reportUnavailable() {
        final Callback<TwitterSession> target = callback;
        // With no callback, a click here only logs, while Twitter Kit's button throws an
        // IllegalStateException.
        if (target == null) {
            Log.w("TwitterLoginButton", "Clicked with no callback set; Twitter sign-in is not available");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.failure(new TwitterException("Twitter sign-in is not available in this build"));
            }
        });
    }
}
