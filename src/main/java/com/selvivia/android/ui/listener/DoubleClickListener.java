/*
 * Sorts clicks into single and double by timing each click against the previous one: a gap under
 * DOUBLE_CLICK_TIME_DELTA (240 ms) goes to onDoubleClick, anything longer to onSingleClick.
 */
package com.selvivia.android.ui.listener;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    public static final long DOUBLE_CLICK_TIME_DELTA = 240;

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        // This is updated after every click. The first click of a pair has therefore already fired
        // onSingleClick, and three quick clicks give single, double, double.
        lastClickTime = clickTime;
    }

    public abstract void onDoubleClick(View v);

    public abstract void onSingleClick(View v);
}
