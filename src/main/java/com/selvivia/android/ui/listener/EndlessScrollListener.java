package com.selvivia.android.ui.listener;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final String TAG = EndlessScrollListener.class.getName();
    private int visibleThreshold = 3;
    int mFirstVisibleItem;
    int mVisibleItemCount;
    int mTotalItemCount;
    boolean mUserScrolled;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScrollCallback(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mUserScrolled) {
            mTotalItemCount = totalItemCount;
            mVisibleItemCount = visibleItemCount;
            mFirstVisibleItem = firstVisibleItem;
            // Loads more once the end is within three rows. With 50 items, 10 visible and first
            // visible 37, this triggers because 40 <= 40.
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a finger drag enables loading. A fling keeps the flag set by a preceding drag, and the
        // idle state clears it, so scrolls the user did not drag never reach onLoadMore.
        mUserScrolled = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                || (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && mUserScrolled);
    }

    public abstract void onScrollCallback(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    // Called when the user has scrolled close to the end of the list
    public abstract void onLoadMore();
}
