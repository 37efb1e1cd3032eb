/*
 * Forwards load-more callbacks to a listener held only through a weak reference, so this wrapper
 * never keeps that listener alive; once the listener is collected, onLoadMore does nothing.
 */
package com.selvivia.android.ui.videoprofile;

import com.selvivia.android.ui.wow.LoadMoreListener;

import java.lang.ref.WeakReference;

public class LoadMoreListenerWeakWrapper implements LoadMoreListener {
    private final WeakReference<LoadMoreListener> mListenerRef;

    public LoadMoreListenerWeakWrapper(LoadMoreListener listener) {
        mListenerRef = new WeakReference<LoadMoreListener>(listener);
    }

    @Override
    public void onLoadMore() {
        if (mListenerRef.get() != null) {
            mListenerRef.get().onLoadMore();
        }
    }
}
