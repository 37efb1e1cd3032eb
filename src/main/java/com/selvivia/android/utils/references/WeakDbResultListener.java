/*
 * Adapts a DbResultListener callback to a DbRequestCompleteListener held only weakly, adding the
 * ID fixed at construction, so a pending database request does not keep the listener reachable;
 * once the listener is collected, results are dropped.
 */
package com.selvivia.android.utils.references;

import com.selvivia.android.db.DbResultListener;

import java.lang.ref.WeakReference;

public class WeakDbResultListener implements DbResultListener {

    private final WeakReference<DbRequestCompleteListener> mListenerRef;
    private final String mId;

    public WeakDbResultListener(final DbRequestCompleteListener listener, final String id) {
        mListenerRef = new WeakReference<DbRequestCompleteListener>(listener);
        mId = id;
    }

    @Override
    public void onDbResult(Object result) {

        if (mListenerRef.get() != null) {
            mListenerRef.get().onDbResult(result, mId);
        }
    }
}
