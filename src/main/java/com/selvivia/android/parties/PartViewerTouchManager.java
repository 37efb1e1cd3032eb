package com.selvivia.android.parties;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class PartViewerTouchManager {

    /**
     * Delay in milliseconds before a held touch counts as a long press.
     */
    private static final int LONG_PRESS_LENGTH = 720;

    private final PartyViewerTouchInterface mTouchInterface;
    private final Handler mLongpressHandler;

    // true while the screen is being touched
    private boolean mTouchDown;

    private final GestureDetector mGestureDetector;
    /**
     * Reports a swipe down only for a fast, mostly vertical downward fling: vertical speed above
     * 10000 and horizontal speed below 5000.
     */
    private GestureDetector.SimpleOnGestureListener mFinishListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(velocityY > 10000f && Math.abs(velocityX) < 5000f){
                mTouchInterface.onSwipeDown();
            }

            return true;
        }
    };

    private long fullScreenLastDownTime = 0;
    private float fullScreenLastX = 0;
    private float fullScreenLastY = 0;
    private int cameraActivePointerId = -1;
    private float cameraLastTouchX = 0;
    private float cameraLastTouchY = 0;

    private float cameraPosX = 0;
    private float cameraPosY = 0;

    private long cameraLastDownTime = 0;

    /**
     * @return true if user is currently touching the screen
     */
    public boolean isTouching(){
        return mTouchDown;
    }

    public interface PartyViewerTouchInterface{
        public void toggleTitle();
        public void onSwipeDown();
        public void onCameraClick();
        public void onCameraLongPress();
        public void onImageLongPress();
        public void setCameraPosition(float cameraPosX, float cameraPosY);
        public boolean touchEnabled();
        public void controlPlayback(boolean playback);
        public void onImageUpEvent();
        public Context getContext();
    }

    public PartViewerTouchManager(final PartyViewerTouchInterface touchInterface){
        this.mTouchInterface = touchInterface;
        this.mLongpressHandler = new Handler();
        this.mGestureDetector = new GestureDetector(touchInterface.getContext(), mFinishListener);
    }

    public boolean onTouchScreen(View v, final MotionEvent ev) {
        // Returns true while touch is disabled, so the event is consumed and the gesture detector
        // never sees it.
        if(!mTouchInterface.touchEnabled()){
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
            final float x = MotionEventCompat.getX(ev, pointerIndex);
            final float y = MotionEventCompat.getY(ev, pointerIndex);

            mTouchDown = true;

            mTouchInterface.controlPlayback(false);

            fullScreenLastDownTime = System.currentTimeMillis();
            fullScreenLastX = x;
            fullScreenLastY = y;

            // The down time acts as an id for this touch; a later down or an up changes it, so the
            // pending long-press check turns stale.
            final long touchID = fullScreenLastDownTime;

            mLongpressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires only if this touch is still the current one and the stored point is
                    // within 15 px; the stored point is not updated on move.
                    if (Math.abs(fullScreenLastX - x) < 15 && Math.abs(fullScreenLastY - y) < 15 && fullScreenLastDownTime == touchID) {
                        mTouchInterface.onImageLongPress();
                    }
                }
            }, LONG_PRESS_LENGTH);
        } else if (ev.getAction() == MotionEvent.ACTION_UP){
            mTouchDown = false;
            mTouchInterface.onImageUpEvent();
            mTouchInterface.controlPlayback(true);

            // Counts as a tap when the finger lifts within 200 ms and less than 20 px horizontally
            // from the down point.
            if ((System.currentTimeMillis()-fullScreenLastDownTime) < 200 && Math.abs(ev.getX() - fullScreenLastX) < 20) {
                mTouchInterface.toggleTitle();
            }

            fullScreenLastX = 0;
            fullScreenLastY = 0;

            fullScreenLastDownTime = 0;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL){
            mTouchDown = false;
            mTouchInterface.onImageUpEvent();
            mTouchInterface.controlPlayback(true);

            fullScreenLastX = 0;
            fullScreenLastY = 0;

            fullScreenLastDownTime = 0;
        }

        // Every event is also fed to the gesture detector so flings get detected; returning false
        // leaves the event to other handlers.
        mGestureDetector.onTouchEvent(ev);

        return false;
    }

    public boolean onTouchCamera(View v, MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                cameraLastTouchX = x;
                cameraLastTouchY = y;

                // Tracks the first pointer's id so later moves follow that finger even as other
                // pointers change index.
                cameraActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                cameraLastDownTime = System.currentTimeMillis();

                final long touchID = cameraLastDownTime;
                // Snapshots the camera position so the long press fires only if the camera has not
                // been dragged 15 px or more since the down.
                final float touchX = cameraPosX;
                final float touchY = cameraPosY;

                mLongpressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Math.abs(cameraPosX - touchX) < 15 && Math.abs(cameraPosY - touchY) < 15 && cameraLastDownTime == touchID) {
                            mTouchInterface.onCameraLongPress();
                        }
                    }
                }, LONG_PRESS_LENGTH);
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A camera tap needs a release within 188 ms and less than 35 px horizontal
                // travel.
                if ((System.currentTimeMillis()-cameraLastDownTime) < 188 && Math.abs(ev.getX() - cameraLastTouchX) < 35) {
                    mTouchInterface.onCameraClick();
                }

                cameraLastDownTime = 0;
                cameraActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                cameraLastDownTime = 0;
                cameraActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, cameraActivePointerId);

                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Moves the camera by the change from the last recorded touch point.
                final float dx = x - cameraLastTouchX;
                final float dy = y - cameraLastTouchY;

                cameraPosX += dx;
                cameraPosY += dy;
                cameraLastTouchX = x;
                cameraLastTouchY = y;

                mTouchInterface.setCameraPosition(cameraPosX, cameraPosY);

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == cameraActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    cameraLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    cameraLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    cameraActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

}
