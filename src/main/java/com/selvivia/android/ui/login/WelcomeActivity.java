/*
 * Landing screen for users who are not signed in. It loops a welcome video on a SurfaceView and
 * offers sign-in and new-profile buttons, which open LoginActivity or SignUpActivity with a slide
 * animation and send analytics events. The MediaPlayer is built in surfaceCreated and released in
 * onPause, so each new surface gets a fresh player. A gesture overlay compares drawn gestures with
 * a library loaded from a raw resource and opens EnvironmentSwitcherDialog on a single confident
 * match.
 */
package com.selvivia.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.dialog.EnvironmentSwitcherDialog;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.ViewUtil;

import java.util.List;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener, GestureOverlayView.OnGesturePerformedListener, SurfaceHolder.Callback {
    public static void start(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
    }


    private static final String TAG = WelcomeActivity.class.getName();

    private TypefaceButton mSignInBtn;

    private TypefaceButton mNewProfileBtn;

    private SurfaceView mSurfaceView;
    private MediaPlayer mMediaPlayer;
    private GestureLibrary mGestureLibrary;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        App.getInstance().trackScreenName("Start");
        Crashlytics.log(TAG + "ON CREATE");
        mSignInBtn = (TypefaceButton) _findViewById(R.id.sign_in_btn);
        mNewProfileBtn = (TypefaceButton) _findViewById(R.id.new_profile_btn);
        mSurfaceView = (SurfaceView) _findViewById(R.id.video_surface_view);
        // The player is created only when the surface exists, through surfaceCreated, not here.
        mSurfaceView.getHolder().addCallback(this);
        mSignInBtn.setOnClickListener(this);
        mNewProfileBtn.setOnClickListener(this);


        mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.staging_gestures);
        // The library must be loaded before onGesturePerformed calls recognize on it.
        mGestureLibrary.load();
        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
        gestures.addOnGesturePerformedListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceView == null || mSurfaceView.getHolder() == null) {
            return;
        }
        mMediaPlayer = MediaPlayer.create(this, R.raw.welcome);
        // MediaPlayer.create returns null when it cannot prepare the resource; the screen then
        // simply shows no video.
        if (mMediaPlayer == null) {
            return;
        }
        SurfaceHolder holder1 = mSurfaceView.getHolder();
        if (holder1 != null) {
            try {
                // The display must be attached before start so the frames render on this surface;
                // looping keeps the video playing for as long as the screen is shown.
                mMediaPlayer.setDisplay(holder1);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            } catch (IllegalArgumentException e) {
                // the welcome video is optional, ignore playback failures
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            // Setting the field to null lets surfaceCreated build a new player and keeps a later
            // onPause from releasing the same one twice.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_profile_btn:
                Intent i = new Intent(this, SignUpActivity.class);
                startActivity(i);
                trackNewProfile();
                // After SignUpActivity is launched, the sign-in button is made focusable, given
                // focus, and used to force the soft keyboard open.
                mSignInBtn.setFocusable(true);
                mSignInBtn.requestFocus();
                ViewUtil.showKeyboardForced(mSignInBtn);
                this.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
                break;
            case R.id.sign_in_btn:
                // The analytics event is sent before startActivity here, while the new-profile
                // branch tracks its event after starting the activity.
                Intent intent = new Intent(this, LoginActivity.class);
                trackSignIn();
                startActivity(intent);
                this.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
                break;
        }
    }

    /**
     * Sends two sign-up events: a sign-up action "Start" and a "Pressed Sign Up" step event.
     */
    private void trackNewProfile() {
        HHAnalytics.trackSignUpEventWithAction("Start");
        HHAnalytics.trackEvent(this, "Sign Up", "Step", "Pressed Sign Up");
    }

    private void trackSignIn() {
        HHAnalytics.trackEvent(this, "Sign In", "Step", "Pressed Sign In");
    }


    @Override
    public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {
        List<Prediction> predictions = mGestureLibrary.recognize(gesture);

        // Requires exactly one prediction scoring above 5. For example, a single prediction
        // scoring 7 opens the dialog, but two predictions do not, however high their scores.
        if (predictions.size() == 1 && predictions.get(0).score > 5) {
            EnvironmentSwitcherDialog environmentSwitcherDialog = new EnvironmentSwitcherDialog();
            environmentSwitcherDialog.show(getFragmentManager(), "");
        }

    }

    @Override
    protected boolean supportsBannerAd() {
        return false;
    }

    @Override
    protected boolean isPreLoginActivity() {
        return true;
    }
}
