/*
 * Detects a two-finger twist made without much pinching and reports it to one SecretListener,
 * along with scrolls, scale steps and raw touches. onTouchEvent feeds each event to a rotation
 * detector, a scale detector and a plain gesture detector, then hands it to the listener. It
 * returns true so the rest of the touch stream keeps arriving. A rotation resets the shared
 * maximum rotation and accumulated scale when it begins, both are updated while it runs, and they
 * are checked when it ends. The listener is called without null checks, so setSecretListener must
 * come before any touch.
 */
package com.selvivia.android.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.selvivia.android.gesture.RotateGestureDetector;

@SuppressWarnings("NullableProblems")
public class SecretFrameLayout extends FrameLayout implements RotateGestureDetector.OnRotateGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Absolute rotation deltas at or above this value are ignored when tracking the largest
     * rotation, so one large jump does not count.
     */
    private static final int JUNK_ROTATION_VALUE = 50;
    /**
     * The largest tracked rotation must reach at least this value for the gesture to trigger.
     */
    private static final int SECRET_THRESHOLD = 10;

    private SecretListener mSecretListener;

    private RotateGestureDetector mGestureDetector;
    private GestureDetector mNavigationGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    private int mMaxRotationValue;
    /**
     * Product of every scale step since the current rotation began; 1.0 means no net pinch.
     */
    private float mlocalScaleFactor;

    private GestureDetector.SimpleOnGestureListener mNavigationGetstureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The horizontal scroll distance is truncated to an int before being reported; the
            // vertical distance is not passed on.
            mSecretListener.onScrolled((int) distanceX);
            return true;
        }
    };

    public SecretFrameLayout(Context context) {
        super(context);
        init();
    }

    public SecretFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SecretFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SecretFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setSecretListener(SecretListener secretListener) {
        this.mSecretListener = secretListener;
    }

    private void init() {
        mGestureDetector = new RotateGestureDetector(getContext(), this);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        mNavigationGestureDetector = new GestureDetector(getContext(), mNavigationGetstureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        mScaleGestureDetector.onTouchEvent(ev);
        mNavigationGestureDetector.onTouchEvent(ev);
        mSecretListener.onSecretTouch(ev);

        return true;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        // Keeps the largest absolute delta seen during the gesture that lies above the current
        // maximum and below 50, stored as an int; deltas of 8, 14 and 60 leave a maximum of 14.
        float currentRotationValue = Math.abs(mGestureDetector.getRotationDegreesDelta());
        if (currentRotationValue > mMaxRotationValue && currentRotationValue < JUNK_ROTATION_VALUE) {
            mMaxRotationValue = (int) currentRotationValue;
        }
        return true;
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        //Reset our counts
        mMaxRotationValue = 0;
        mlocalScaleFactor = 1.0f;
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        // Fires only when the largest rotation reached 10 and the accumulated scale stayed within
        // 0.75 to 1.3 inclusive. A twist of 14 with net scale 1.21 (two steps of 1.1) fires, while
        // the same twist with net scale 1.4 does not.
        if (mMaxRotationValue >= SECRET_THRESHOLD &&
                !(mlocalScaleFactor > 1.3) && !(mlocalScaleFactor < 0.75)) {
            mSecretListener.onSecretActivated();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Multiplying rather than adding gives the net zoom, so steps of 1.1 then 0.9 give 0.99.
        // Each raw step is also forwarded to the listener.
        mlocalScaleFactor *= detector.getScaleFactor();
        mSecretListener.onScaleChanged(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public interface SecretListener {
        void onSecretActivated();

        void onScrolled(int distanceX);

        void onSecretTouch(MotionEvent ev);

        void onScaleChanged(float scaleFactor);
    }
}
