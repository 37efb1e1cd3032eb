/*
 * Passes a loaded profile bitmap to ShareProfileActivity.onImageLoaded, holding the activity only
 * weakly so a pending load does not keep it alive. If the activity is gone, the result is dropped,
 * and errors are ignored.
 */
package com.selvivia.android.sharing;

import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class ProfileImageListener implements ImageLoader2.ImageListener {

    private final WeakReference<ShareProfileActivity> mActivityRef;

    public ProfileImageListener(ShareProfileActivity activity) {
        this.mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onResponse(ImageLoader2.ImageContainer response, boolean isImmediate) {
        if (mActivityRef.get() != null) {
            mActivityRef.get().onImageLoaded(response.getBitmap());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
