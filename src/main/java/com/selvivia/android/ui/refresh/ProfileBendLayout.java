/*
 * Pull-to-refresh frame that creates a ProfileBendHeader in every constructor, installing it as
 * the header view and as a UI handler. It forwards a percentage listener to that header and stores
 * a flag for disabling the pull.
 */
package com.selvivia.android.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;

public class ProfileBendLayout extends CustomPtrFrameLayout {
    private ProfileBendHeader mRefreshHeader;

    /**
     * Callback that receives a pair of percentage values, from and to; it is handed to the header,
     * not kept by this layout.
     */
    public interface PercentageChangeListener {
        void onPercentageChanged(float from, float to);
    }

    /**
     * Package-visible so other classes in this package can read it; it is set through
     * setDisablePull.
     */
    boolean disablePull = false;

    public ProfileBendLayout(Context context) {
        super(context);
        initViews();
    }

    public ProfileBendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProfileBendLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        setBackgroundResource(android.R.color.transparent);
        mRefreshHeader = new ProfileBendHeader(getContext());
        setHeaderView(mRefreshHeader);
        addPtrUIHandler(mRefreshHeader);
    }

    public ProfileBendHeader getHeader() {
        return mRefreshHeader;
    }

    /**
     * This relies on mRefreshHeader being non-null, which initViews guarantees from each
     * constructor.
     */
    public void setPercentageChangeListener(ProfileBendLayout.PercentageChangeListener listener) {
        mRefreshHeader.setPercentageChangeListener(listener);
    }

    public void setDisablePull(boolean disablePull) {
        this.disablePull = disablePull;
    }
}
