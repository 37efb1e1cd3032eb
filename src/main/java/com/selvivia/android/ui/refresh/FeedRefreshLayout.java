/*
 * Pull-to-refresh frame that creates its own FeedRefreshHeader in every constructor. It installs
 * the header both as the header view and as a UI handler, so the header receives the reset,
 * prepare, begin, complete and position callbacks.
 */
package com.selvivia.android.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;

public class FeedRefreshLayout extends CustomPtrFrameLayout {
    private FeedRefreshHeader mRefreshHeader;

    public FeedRefreshLayout(Context context) {
        super(context);
        initViews();
    }

    public FeedRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        setBackgroundResource(android.R.color.transparent);
        mRefreshHeader = new FeedRefreshHeader(getContext());
        setHeaderView(mRefreshHeader);
        addPtrUIHandler(mRefreshHeader);
    }

    /**
     * Callers use this to reach header options such as disableToolbarOffset.
     */
    public FeedRefreshHeader getHeader() {
        return mRefreshHeader;
    }
}
