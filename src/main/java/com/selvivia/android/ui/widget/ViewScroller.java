/*
 * Scroll-listener base that moves a toolbar up by the scroll offset and shrinks a content view's
 * top padding to match, within limits taken from the toolbar height dimension. The limit and
 * original padding are captured on the first call and kept afterwards.
 */
package com.selvivia.android.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvivia.android.R;

public abstract class ViewScroller extends RecyclerView.OnScrollListener {
    private int limit = -1;
    private int originalPadding = -1;

    protected void scrollView(View toolbarView, View contentView, int dY, int totalY, boolean home){
        if (toolbarView != null) {
            if (limit == -1) {
                // Three toolbar heights; the home branch and the padding checks use a third of it,
                // so a 56px toolbar gives limit 168 and limit / 3 = 56.
                limit = (int) toolbarView.getContext().getResources().getDimension(R.dimen.toolbar_height) * 3;
            }
            if ((contentView != null) & (originalPadding == -1)) {
                originalPadding = contentView.getPaddingTop();
            }
            if (!home && (Math.abs(dY) <= limit)) {
                toolbarView.setTranslationY(dY * -1);
            } else if (home && (Math.abs(totalY) <= limit / 3)) {
                toolbarView.setTranslationY(totalY * -1);
            }
            if (contentView != null) {
                // Padding follows the offset while it stays within one toolbar height (dY when not
                // home, totalY when home) and drops to zero past that; with limit / 3 = 56 and
                // padding 56, a non-home dY of 20 gives top padding 36.
                if (!(Math.abs(dY) <= limit / 3) || home) {
                    if (!(home && (Math.abs(totalY) <= limit / 3))) {
                        contentView.setPadding(contentView.getPaddingLeft(), 0, contentView.getPaddingRight(), contentView.getPaddingBottom());
                    } else {
                        contentView.setPadding(contentView.getPaddingLeft(), originalPadding - totalY, contentView.getPaddingRight(), contentView.getPaddingBottom());
                    }
                } else {
                    contentView.setPadding(contentView.getPaddingLeft(), originalPadding - dY, contentView.getPaddingRight(), contentView.getPaddingBottom());
                }
                // A zero total offset restores the recorded padding, overriding whatever the
                // branches above set.
                if(totalY == 0) {
                    contentView.setPadding(contentView.getPaddingLeft(), originalPadding, contentView.getPaddingRight(), contentView.getPaddingBottom());
                }
            }
        }
    }

    protected void scrollView(View toolbarView, int dY) {
    }
}
