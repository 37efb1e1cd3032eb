/*
 * Background job that shares the profile through a view binder held weakly. doWork calls
 * shareProfile with the given target, receiveResult reports success and onError passes the failure
 * on; each step does nothing once the binder has been collected. doWork returns null, so
 * receiveResult ignores its argument.
 */
package com.selvivia.android.ui.videoprofile;

import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

//<editor-fold desc="BackgroundWorker">
public class ShareProfileWorker implements BackgroundJob.BackgroundWorker<Object> {
    private final WeakReference<VideoProfileActivityViewBinder> mViewbinderReference;
    /**
     * Passed unchanged to shareProfile; its meaning is defined by the binder.
     */
    private final int shareTarget;

    public ShareProfileWorker(VideoProfileActivityViewBinder activity, int shareTarget) {
        mViewbinderReference = new WeakReference<VideoProfileActivityViewBinder>(activity);
        this.shareTarget = shareTarget;
    }

    @Override
    public Object doWork() {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().shareProfile(shareTarget);
        }

        return null;
    }

    @Override
    public void receiveResult(Object result) {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().onShareProfileReady();
        }
    }

    @Override
    public void onError(Throwable error) {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().onShareProfileError(error);
        }
    }
}
//</editor-fold>
