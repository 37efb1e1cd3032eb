/*
 * Callback the Wow feed adapter calls when its trailing footer row is bound.
 */
package com.selvivia.android.ui.wow;

public interface LoadMoreListener {
    void onLoadMore();
}
