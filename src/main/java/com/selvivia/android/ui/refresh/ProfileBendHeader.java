/*
 * Only position changes reach the listener; the status callbacks are left empty, and with no
 * listener set nothing is reported. The fixed measured height gives the frame its header height,
 * and with it the refresh line.
 */
package com.selvivia.android.ui.refresh;

import android.content.Context;
import android.view.View;

/**
 * The invisible header of a {@link ProfileBendLayout}. It only measures the pull: on every
 * position change it tells its listener how far the header is pulled, as a fraction of its height,
 * and by how many pixels it moved since the last change (negative going back up). The listener
 * bends the profile screen with these.
 */
public class ProfileBendHeader extends View implements PtrUIHandler {

    /** The header's height; a refresh starts past 1.2 of it. */
    private static final int HEIGHT_DP = 100;

    private ProfileBendLayout.PercentageChangeListener mPercentageChangeListener;

    public ProfileBendHeader(Context context) {
        super(context);
    }

    public void setPercentageChangeListener(ProfileBendLayout.PercentageChangeListener listener) {
        mPercentageChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 3 the header is 300 px high, so a refresh starts past 360 px. The height spec
        // from the parent is ignored.
        int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public void onUIReset(CustomPtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshPrepare(CustomPtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(CustomPtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshComplete(CustomPtrFrameLayout frame) {
    }

    @Override
    public void onUIPositionChange(CustomPtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (mPercentageChangeListener != null) {
            // For example, moving from 120 px to 150 px on a 300 px header reports the indicator's
            // getCurrentPercent() and a step of 30.
            mPercentageChangeListener.onPercentageChanged(ptrIndicator.getCurrentPercent(),
                    ptrIndicator.getCurrentPosY() - ptrIndicator.getLastPosY());
        }
    }
}
