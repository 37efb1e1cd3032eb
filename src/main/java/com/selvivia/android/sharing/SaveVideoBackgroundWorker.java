/*
 * Runs the video download for a DisplayVideoActivity as a background job and reports the outcome
 * back to it, holding the activity only through a weak reference so the worker does not keep it
 * from being garbage-collected.
 */
package com.selvivia.android.sharing;

import com.selvivia.android.ui.activity.DisplayVideoActivity;
import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

public class SaveVideoBackgroundWorker implements BackgroundJob.BackgroundWorker<Boolean> {
    private final WeakReference<DisplayVideoActivity> mActivityReference;

    public SaveVideoBackgroundWorker(DisplayVideoActivity activity) {
        mActivityReference = new WeakReference<DisplayVideoActivity>(activity);
    }

    @Override
    public Boolean doWork() {
        // Returns false without downloading once the activity has been collected.
        return mActivityReference.get() == null ? false : mActivityReference.get().downloadVideo();
    }

    @Override
    public void receiveResult(Boolean result) {
        // A true result calls onVideoReady and false calls onError; if the activity is gone, the
        // result is dropped.
        if (mActivityReference.get() != null) {
            if (!result) {
                mActivityReference.get().onError();
            } else {
                mActivityReference.get().onVideoReady();
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        if (mActivityReference.get() != null) {
            mActivityReference.get().onError();
        }
    }
}
