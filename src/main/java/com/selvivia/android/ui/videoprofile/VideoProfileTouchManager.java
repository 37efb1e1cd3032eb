/*
 * Turns raw touches on the video profile screen into playback commands and swipe-up actions for
 * the given interface. onTouchScreen records where and when a touch went down. On lift it decides
 * whether the touch was a quick tap, which pauses, or a longer press or drag, which resumes. Every
 * event also goes to a GestureDetector whose fling listener reports swipes that start near the top
 * or bottom edge, tagged with the horizontal quarter they began in. While touch is disabled,
 * events are consumed and ignored.
 */
package com.selvivia.android.ui.videoprofile;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch manager for the profile video activity
 */
public class VideoProfileTouchManager {
    public static final int LEFT = 0;
    public static final int LEFT_CENTER = 1;
    public static final int RIGHT_CENTER = 2;
    public static final int RIGHT = 3;


    private final GestureDetector mGestureDetector;
    private final VideoProfileTouchInterface mTouchInterface;
    private long fullScreenLastDownTime = 0;
    private float fullScreenLastX = 0;
    private float fullScreenLastY = 0;
    private final int mScreenWidth;
    private final int mScreenHeight;
    /**
     * True between a down event and an up event; read through isTouching().
     */
    private boolean mTouchDown;

    public interface VideoProfileTouchInterface{
        boolean touchEnabled();
        Context getContext();
        void onSwipeUp(int quadrant);
        void onImageUpEvent();
        void pausePlayback();
        void controlPlayback(boolean followupTouch);
    }

    public VideoProfileTouchManager(VideoProfileTouchInterface touchInterface, int screenWidth, int screenHeight){
        mTouchInterface = touchInterface;
        mGestureDetector = new GestureDetector(touchInterface.getContext(), mGestureListener);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public boolean onTouchScreen(View v, MotionEvent ev){
        // Returns true, consuming the event, only when touch is disabled; enabled touches return
        // false so other handlers still see them.
        boolean consume = true;
        if(mTouchInterface.touchEnabled()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                final float y = MotionEventCompat.getY(ev, index);
                mTouchDown = true;
                fullScreenLastDownTime = System.currentTimeMillis();
                fullScreenLastX = x;
                fullScreenLastY = y;
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                mTouchDown = false;
                mTouchInterface.onImageUpEvent();
                long currentTime = System.currentTimeMillis();
                long touchDuration = currentTime - fullScreenLastDownTime;
                // A tap lasts under 200 ms and moves under 20 px horizontally: down at x 100 and
                // up at x 110 after 150 ms pauses, while the same touch after 300 ms calls
                // controlPlayback(true).
                if (touchDuration < 200 && Math.abs(ev.getX() - fullScreenLastX) < 20) {
                    mTouchInterface.pausePlayback();
                } else {
                    mTouchInterface.controlPlayback(true);
                }
                fullScreenLastX = 0;
                fullScreenLastY = 0;
                fullScreenLastDownTime = 0;
            }

            mGestureDetector.onTouchEvent(ev);
            consume = false;
        }
        return consume;
    }

    public boolean isTouching() {
        return mTouchDown;
    }

    private boolean isBottomSwipe(float yStart){
        // With a screen 1920 px high, this accepts starts with y above 1536 or below 250.
        return yStart > mScreenHeight * .80 || yStart < 250;
    }

    private int getQuadrent(float xStart){
        // Integer quarter width: for 1080 px it is 270, so x 300 is LEFT_CENTER and x 900 is
        // RIGHT.
        int quarterWidth = mScreenWidth/4;
        return
                xStart <= quarterWidth ? LEFT
                : xStart <= quarterWidth * 2 ? LEFT_CENTER
                : xStart <= quarterWidth * 3 ? RIGHT_CENTER
                : RIGHT;
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float distanceX, float distanceY) {
            // GestureDetector passes fling velocities in pixels per second as the last two
            // arguments. An upward fling has a negative y velocity and always passes the first
            // test, while fast downward or sideways flings are ignored.
            if (distanceY < 3500 && Math.abs(distanceX) < 5000) {
                boolean isBottomSwipe = isBottomSwipe(event1.getY());
                if (isBottomSwipe) {
                    mTouchInterface.onSwipeUp(getQuadrent(event1.getX()));
                }
            }
            return true;
        }
    };
}
