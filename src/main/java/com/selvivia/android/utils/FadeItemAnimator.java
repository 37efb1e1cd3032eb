/*
 * Extends DefaultItemAnimator and intercepts only adds and changes. When the holder's layout
 * position equals the stored position, it reports the animation finished at once and schedules
 * nothing. Other rows, and all moves and removes, get the default fades.
 */
package com.selvivia.android.utils;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator that fades rows in and out, except the row at one chosen position, which appears
 * and changes at once (such as the row that was last before a page was appended).
 */
public class FadeItemAnimator extends DefaultItemAnimator {

    private int mDontAnimatePosition = RecyclerView.NO_POSITION;

    /**
     * The row at this position is not animated; -1 animates every row.
     */
    public void setDontAnimateViewPosition(int position) {
        mDontAnimatePosition = position;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // dispatchAddFinished tells RecyclerView the add is over, so the view is not left waiting.
        // Returning false says nothing was scheduled.
        if (isExcluded(holder)) {
            dispatchAddFinished(holder);
            return false;
        }
        return super.animateAdd(holder);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        // The new holder is checked when there is one, since it holds the row that is now at that
        // position.
        if (isExcluded(newHolder != null ? newHolder : oldHolder)) {
            dispatchChangeFinished(oldHolder, true);
            // Both holders must be reported finished. When the change reuses one holder, it is
            // reported only once, as the old one.
            if (newHolder != null && newHolder != oldHolder) {
                dispatchChangeFinished(newHolder, false);
            }
            return false;
        }
        return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
    }

    private boolean isExcluded(RecyclerView.ViewHolder holder) {
        // Uses the position from the latest layout pass.
        return mDontAnimatePosition != RecyclerView.NO_POSITION && holder != null
                && holder.getLayoutPosition() == mDontAnimatePosition;
    }
}
