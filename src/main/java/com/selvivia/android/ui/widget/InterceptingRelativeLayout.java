/*
 * A RelativeLayout that consumes every touch event reaching its own onTouchEvent.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Full-screen overlay (the text tool's screen) that keeps every touch its children do not take,
 * so nothing reaches the camera or pager underneath while it shows.
 */
public class InterceptingRelativeLayout extends RelativeLayout {

    public InterceptingRelativeLayout(Context context) {
        super(context);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super still runs its usual handling, but true is returned regardless. The layout
        // therefore claims the whole gesture, and touches its children leave unhandled never pass
        // to the parent.
        super.onTouchEvent(event);
        return true;
    }
}
