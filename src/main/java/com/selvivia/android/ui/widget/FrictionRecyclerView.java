/*
 * Multiplies both fling velocities by one stored factor, set through setVelo, before RecyclerView
 * handles the fling.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView whose flings are scaled by a factor, so below 1 a fling travels a shorter way.
 */
public class FrictionRecyclerView extends RecyclerView {

    /**
     * At 1, flings are left as they are until setVelo is called.
     */
    private double mVelocityFactor = 1d;

    public FrictionRecyclerView(Context context) {
        super(context);
    }

    public FrictionRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrictionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the factor applied to every fling velocity.
     */
    public void setVelo(double velocityFactor) {
        mVelocityFactor = velocityFactor;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The int casts truncate, so factor 0.5 turns 3001 into 1500. A velocity scaled below
        // RecyclerView's minimum fling speed produces no fling, and the call returns false.
        return super.fling((int) (velocityX * mVelocityFactor), (int) (velocityY * mVelocityFactor));
    }
}
