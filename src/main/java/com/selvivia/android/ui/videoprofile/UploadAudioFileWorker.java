/*
 * Background job that uploads an audio file through a weakly held view binder. doWork calls
 * uploadAudioFile, receiveResult reports success and onError forwards the failure; every callback
 * is skipped if the binder is gone. doWork returns null because no result is needed.
 */
package com.selvivia.android.ui.videoprofile;

import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

//<editor-fold desc="BackgroundWorker">
public class UploadAudioFileWorker implements BackgroundJob.BackgroundWorker<Object> {
    private final WeakReference<VideoProfileActivityViewBinder> mViewbinderReference;

    public UploadAudioFileWorker(VideoProfileActivityViewBinder activity) {
        mViewbinderReference = new WeakReference<VideoProfileActivityViewBinder>(activity);
    }

    @Override
    public Object doWork() {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().uploadAudioFile();
        }

        return null;
    }

    @Override
    public void receiveResult(Object result) {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().onUploadAudioFileReady();
        }
    }

    @Override
    public void onError(Throwable error) {
        if (mViewbinderReference.get() != null) {
            mViewbinderReference.get().onuploadAudioFileError(error);
        }
    }
}
//</editor-fold>
