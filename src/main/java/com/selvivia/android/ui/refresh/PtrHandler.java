package com.selvivia.android.ui.refresh;

import android.view.View;

/**
 * Decides whether a pull may start a refresh and runs the refresh once it begins.
 */
public interface PtrHandler {

    /**
     * When refresh begin
     */
    public void onRefreshBegin(final CustomPtrFrameLayout frame);

    /**
     * Check can do refresh or not. For example the content is empty or the first child is in view.
     */
    public boolean checkCanDoRefresh(final CustomPtrFrameLayout frame, final View content, final View header);
}
