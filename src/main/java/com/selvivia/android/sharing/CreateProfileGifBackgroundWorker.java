/*
 * Lets a ShareProfileActivity build its profile GIF through BackgroundJob while holding the
 * activity only weakly. doWork calls createGif and returns false if the activity is gone.
 * receiveResult turns false into onErrorCreatingGif and true into onGifReady, and thrown errors go
 * to onImageStripBrandingError. Nothing is delivered once the activity has been collected.
 */
package com.selvivia.android.sharing;

import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

public class CreateProfileGifBackgroundWorker  implements BackgroundJob.BackgroundWorker<Boolean> {


    private final WeakReference<ShareProfileActivity> mActivityReference;

    public CreateProfileGifBackgroundWorker(ShareProfileActivity activity) {
        this.mActivityReference = new WeakReference<ShareProfileActivity>(activity);
    }

    @Override
    public Boolean doWork() {
        if (mActivityReference.get() == null) {
            return false;
        } else {
            return mActivityReference.get().createGif();
        }
    }

    @Override
    public void receiveResult(Boolean result) {
        if(mActivityReference.get() != null){
            // A false result covers both a failed createGif and an activity collected before
            // doWork ran.
            if (!result) {
                mActivityReference.get().onErrorCreatingGif();
            } else {
                mActivityReference.get().onGifReady();
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        if(mActivityReference.get() != null){
            mActivityReference.get().onImageStripBrandingError(error);
        }
    }

}
