/*
 * Builds a GIF from an upload strip through BaseActivity.createGif in a BackgroundJob and, on
 * success, shares it through the given SharingApp with the caption. The activity and bitmap are
 * held weakly, while the sharing app, caption and slug are kept strongly. Any failure, whether a
 * false or null result or a thrown error, ends in the same long toast with the general contact
 * error message, shown only while the activity is still alive.
 */
package com.selvivia.android.sharing;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.sharing.app.SharingApp;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.BackgroundJob;

import java.lang.ref.WeakReference;

public class CreateSelviviaGifBackgroundWorker  implements BackgroundJob.BackgroundWorker<Boolean>{
    private final WeakReference<BaseActivity> mActivityReference;
    private final WeakReference<Bitmap> mBitmapReference;
    private final SharingApp sharingApp;
    private final String caption;
    private final String slug;


    public CreateSelviviaGifBackgroundWorker(BaseActivity activity, SharingApp sharingApp, String caption,String slug, Bitmap uploadStrip) {
        this.mActivityReference = new WeakReference<BaseActivity>(activity);
        this.mBitmapReference = new WeakReference<Bitmap>(uploadStrip);
        this.sharingApp = sharingApp;
        this.caption = caption;
        this.slug = slug;
    }

    @Override
    public Boolean doWork() {

        if (mActivityReference.get() == null || mBitmapReference.get() == null) {
            // The logged flag tells whether the bitmap was the lost reference; false means the
            // activity was. Returning null marks this case so receiveResult treats it as a
            // failure.
            Crashlytics.logException(new RuntimeException("CreateSelviviaGifBackgroundWorker null refs: " + (mBitmapReference.get() == null)));
            return null;
        } else {
            return mActivityReference.get().createGif(slug, mBitmapReference.get());
        }
    }

    @Override
    public void receiveResult(Boolean result) {
        if (mActivityReference.get() != null) {

            if (result == null || !result) {
                onError(null);
            } else {
                sharingApp.share(mActivityReference.get(), caption);
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        if (mActivityReference.get() != null) {
            Toast.makeText(mActivityReference.get(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
