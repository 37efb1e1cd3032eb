/*
 * Turns raw touch events into rotation steps by tracking the angle of the line from pointer 0 to
 * pointer 1. Each move reports only the change since the previous move, not the total since the
 * gesture began. The listener's answer to onRotateBegin decides whether the gesture runs at all.
 */
package com.selvivia.android.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotation. A gesture begins when a second finger goes down, reports the turn
 * of the line between the first two fingers on every move, and ends when either lifts.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /** Called on each move during the gesture; the result is not used. */
        boolean onRotate(RotateGestureDetector detector);

        /** Called when the gesture begins; false ignores it. */
        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener mListener;
    /**
     * Set from onRotateBegin's answer; while it is false, moves are ignored and no end is
     * reported.
     */
    private boolean mInProgress;
    private double mLastAngle;
    private float mDeltaDegrees;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger going down starts a gesture; a third finger going down
                // does nothing.
                if (!mInProgress && event.getPointerCount() == 2) {
                    mLastAngle = angle(event);
                    mDeltaDegrees = 0;
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    double angle = angle(event);
                    // Example: a move from 170° to -170° gives a raw difference of -340°, which
                    // the check below turns into +20°.
                    double delta = Math.toDegrees(angle - mLastAngle);
                    // Keeps the turn in -180..180 when the line crosses the ±180° boundary.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    mDeltaDegrees = (float) delta;
                    // Stored so the next move measures from this angle.
                    mLastAngle = angle;
                    mListener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pointer lifting ends the gesture; a new one needs a finger down that brings
                // the count back to two.
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onRotateEnd(this);
                }
                break;
            default:
                break;
        }
        // Always claims the event, whether or not a gesture is running.
        return true;
    }

    /**
     * The turn in degrees since the previous move, counter-clockwise on screen being negative.
     */
    public float getRotationDegreesDelta() {
        return mDeltaDegrees;
    }

    private static double angle(MotionEvent event) {
        // Angle in radians, in -π..π, of the vector from pointer 0 to pointer 1; screen y grows
        // downward.
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
