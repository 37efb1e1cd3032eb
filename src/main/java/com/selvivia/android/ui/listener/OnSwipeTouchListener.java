/*
 * Turns a view's touches into swipe callbacks through a GestureDetector. onTouch feeds every event
 * to the detector, and the fling callback decides left or right from the distance between the
 * first and the last event. The thresholds are set in dp and converted to pixels once, with the
 * screen density at construction.
 */
package com.selvivia.android.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings on a view as swipes left or right, with the event that began them.
 * On a clickable view it never consumes the touch, so the view's own clicks still work.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    public interface SwipeListener {
        void onSwipeLeft(MotionEvent originEvent);

        void onSwipeRight(MotionEvent originEvent);
    }

    /**
     * At density 2, a swipe must cover more than 80 px and move faster than 200 px per second.
     */
    private static final int SWIPE_DISTANCE_DP = 40;
    private static final int SWIPE_VELOCITY_DP = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context, final SwipeListener listener) {
        float density = context.getResources().getDisplayMetrics().density;
        final float minDistance = SWIPE_DISTANCE_DP * density;
        final float minVelocity = SWIPE_VELOCITY_DP * density;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector report it as handled, which onTouch
                // uses to keep the gesture on a non-clickable view.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only mostly horizontal, long and fast enough moves count.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > minDistance && Math.abs(velocityX) > minVelocity) {
                    if (dx < 0) {
                        listener.onSwipeLeft(e1);
                    } else {
                        listener.onSwipeRight(e1);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        // A view that takes no clicks would not get the rest of the gesture unless the touch is
        // kept here; a clickable one keeps its clicks.
        return !v.isClickable() && handled;
    }
}
