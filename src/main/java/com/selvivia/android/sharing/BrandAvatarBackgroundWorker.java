/*
 * Adapts a BrandAvatarListener to BackgroundJob: doWork asks the listener to build a branded
 * profile image strip, and the result or error is handed back to that same listener. The listener
 * is held weakly so a pending job does not keep it alive; once it is collected, doWork returns
 * null and both callbacks do nothing.
 */
package com.selvivia.android.sharing;

import android.graphics.Bitmap;

import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

public class BrandAvatarBackgroundWorker implements BackgroundJob.BackgroundWorker<Bitmap> {

    private final WeakReference<BrandAvatarListener> mActivityReference;

    public BrandAvatarBackgroundWorker(BrandAvatarListener activity) {
        this.mActivityReference = new WeakReference<BrandAvatarListener>(activity);
    }

    @Override
    public Bitmap doWork() {
        if(mActivityReference.get() == null) {
            return null;
        } else {
            return mActivityReference.get().createBrandedProfileImageStrip();
        }
    }

    @Override
    public void receiveResult(Bitmap result) {
        if(mActivityReference.get() != null){
            mActivityReference.get().onBrandedImageStripReady(result);
        }
    }

    @Override
    public void onError(Throwable error) {
        if(mActivityReference.get() != null){
            mActivityReference.get().onImageStripBrandingError(error);
        }
    }
    /**
     * These are the callbacks the listener implements; createBrandedProfileImageStrip does the
     * actual work.
     */
    public interface BrandAvatarListener {
        Bitmap createBrandedProfileImageStrip();
        void onBrandedImageStripReady(Bitmap result);
        void onImageStripBrandingError(Throwable error);
    }

}
