/*
 * Passes its arguments straight to LinearLayoutManager and changes only the predictive-animation
 * switch.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Linear layout manager for the feed. Feed rows change height while their images and comments
 * load, so it runs no predictive item animations, which would lay rows out from stale positions.
 */
public class FeedLinearLayoutManager extends LinearLayoutManager {

    public FeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView skips its pre-layout pass, so changes animate from the final
        // layout only.
        return false;
    }
}
