/*
 * Tracks a pull-to-refresh header's offset: setCurrentPos moves the old offset into the last one,
 * and the percent getters divide by the header height, giving 0 while that height is 0.
 */
package com.selvivia.android.ui.refresh;

/**
 * Where the header of a {@link CustomPtrFrameLayout} stands: its offset in pixels now and before
 * the last move, and those offsets as fractions of the header's height (1 is fully shown).
 */
public class PtrIndicator {

    private int mCurrentPos;
    private int mLastPos;
    private int mHeaderHeight;

    void setHeaderHeight(int headerHeight) {
        mHeaderHeight = headerHeight;
    }

    void setCurrentPos(int pos) {
        mLastPos = mCurrentPos;
        mCurrentPos = pos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public int getLastPosY() {
        return mLastPos;
    }

    public float getCurrentPercent() {
        // Height 200 and position 50 give 0.25; past the height the value exceeds 1.
        return mHeaderHeight == 0 ? 0 : mCurrentPos * 1f / mHeaderHeight;
    }

    public float getLastPercent() {
        return mHeaderHeight == 0 ? 0 : mLastPos * 1f / mHeaderHeight;
    }
}
