/*
 * Holds the settings for a photo strip upload. These are a context, the strip path, three share
 * flags and one listener, set through the constructor and setters. uploadSelvivia does not read
 * any of them.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.os.AsyncTask;

public class SelviviaUploadManager  {

    /**
     * Callbacks for a finished upload or a failure.
     */
    public interface onPhotoUploadedListener {
        void onPhotoUploaded();
        void onError();
    }

    private Context mContext;
    private AsyncTask mUploadTask;
    private String mPhotoStripPath;
    private boolean mShareFacebook;
    private boolean mShareTwitter;
    private boolean mShareTumblr;
    private onPhotoUploadedListener mListener;

    public SelviviaUploadManager(Context context, String  photoStripPath) {
        mContext = context;
        mPhotoStripPath = photoStripPath;
    }

    /**
     * Holds one listener; each call replaces the previous one.
     */
    public void registerListener(onPhotoUploadedListener listener) {
        mListener = listener;
    }

    public void uploadSelvivia() {
    }

    public void setShareFacebook(boolean shareFacebook) {
        mShareFacebook = shareFacebook;
    }

    /**
     * Sets the Twitter share flag despite the spelling of the method name.
     */
    public void setSharTwitter(boolean shareTwtter) {
        mShareTwitter = shareTwtter;
    }

    public void setShareTumblr(boolean shareTumblr) {
        mShareTumblr = shareTumblr;
    }


}
