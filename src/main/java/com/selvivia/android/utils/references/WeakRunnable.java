/*
 * Runnable that reports completion to a weakly held listener, with a fixed ID and an optional
 * weakly held data value; if the listener has been collected, run does nothing.
 */
package com.selvivia.android.utils.references;

import java.lang.ref.WeakReference;

public class WeakRunnable<T> implements Runnable {

    private final WeakReference<RunnableCompleteListener> mListenerRunnable;
    private final String mID;
    private final WeakReference<T> mData;

    public WeakRunnable(final String id, final RunnableCompleteListener listener) {
        mID = id;
        mListenerRunnable = new WeakReference<RunnableCompleteListener>(listener);
        mData = null;
    }

    public WeakRunnable(final String id, final RunnableCompleteListener listener, final T data) {
        mID = id;
        mListenerRunnable = new WeakReference<RunnableCompleteListener>(listener);
        mData = new WeakReference<T>(data);
    }

    @Override
    public void run() {

        if (mListenerRunnable.get() != null) {

            // A null reference, rather than a cleared one, marks that no data was given, so run
            // passes null; when data was given but has since been collected, the callback is
            // skipped entirely.
            if (mData == null) {
                mListenerRunnable.get().onRunableComplete(mID, null);
            } else if (mData.get() != null) {
                mListenerRunnable.get().onRunableComplete(mID, mData.get());
            }
        }
    }
}
