/*
 * Custom view that shows a profile photo by drawing an ImageStrip built from a bitmap.
 * setVideoProfilePhoto registers a subscriber on the default EventBus, records the photo id and
 * asks the shared ImageLoaderProfile for the photo's WebP URL. The loader, or the
 * ProfileImageRequest it queues, posts a ProfilePhotoReadyEvent, and the subscriber passes it to
 * onProfilePhotoReadyEvent, which only accepts the photo id last requested. The view also
 * registers itself while attached to receive InvalidateEvent, and it unregisters and clears its
 * image on detach.
 */
package com.selvivia.android.ui.videoprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.App;
import com.selvivia.android.model.ImageStrip;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.events.ProfilePhotoReadyEvent;
import com.selvivia.android.ui.widget.NewAnimatedImageView;
import com.selvivia.android.utils.Note;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ProfileAnimatedImageView extends View{

    private Bitmap mBitmap;
    private String tag;
    private ImageStrip mImageStrip;
    private boolean mHidden;
    private boolean mIsLoaded = false;

    private long lastPhotoId;
    private long lastFullPhotoSet;
    private boolean cancelRequestOnDetatch = true;
    private ImageLoaderProfile imageLoader;
    private String mLastCachedUrl;

    /**
     * Holds the view weakly, so its EventBus registration does not keep a discarded view alive; it
     * is registered in setVideoProfilePhoto, not at construction.
     */
    private ProfileImageSubscriber mPartyImageSubscriber = new ProfileImageSubscriber(this);

    public ProfileAnimatedImageView(Context context) {
        super(context);
        startRunning();
    }

    public ProfileAnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRunning();
    }

    public ProfileAnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startRunning();
    }


    public void cancelRequestOnDetach(){
        cancelRequestOnDetatch = true;
    }

    /**
     * A non-null bitmap is wrapped in a new ImageStrip and made visible; a null bitmap only drops
     * mBitmap and leaves any existing strip to keep drawing.
     */
    public void setImageBitmap(Bitmap bm, boolean isOriginDecode) {

        if(bm != null){

            mIsLoaded = isOriginDecode;

            mBitmap = bm;

            mImageStrip = new ImageStrip(mBitmap);

            show();
        }
        else
            mBitmap = null;


    }

    /**
     * All three constructors run this, so every instance has the shared loader, a distinct random
     * tag and drawing enabled before any image arrives.
     */
    private void startRunning(){

        imageLoader = App.getApiController().getProfileImageLoader();

        setWillNotDraw(false);

        tag = UUID.randomUUID().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until a strip exists and only while the view is VISIBLE, so clear() blanks
        // the view just by dropping the strip and hiding it.
        if (mImageStrip != null && getVisibility() == View.VISIBLE) {
            mImageStrip.onDraw(canvas);
        }
    }


    public Bitmap getImage(){

        return mBitmap;
    }

    /**
     * Resets the loaded flag and releases the strip; INVISIBLE keeps the view's layout space,
     * unlike the GONE used by clearImage.
     */
    public void clear() {
        mIsLoaded = false;
        if (mBitmap != null) {
            mBitmap = null;
        }

        if (mImageStrip != null) {
            mImageStrip.clear();
            mImageStrip = null;
        }

        setBackgroundDrawable(null);
        setVisibility(View.INVISIBLE);
    }

    private void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // EventBus matches onEvent* methods, so this registration delivers InvalidateEvent to
        // onEventMainThread; onProfilePhotoReadyEvent has no such prefix and is reached only
        // through mPartyImageSubscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // Any exception from unregistering is ignored, so detach still clears the image and
            // reaches super.onDetachedFromWindow.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ok to swallow this.
        }
        if(cancelRequestOnDetatch){
            clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the main thread because of its onEventMainThread name, and forces the view drawable
     * and visible before requesting a redraw.
     */
    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e) {
        setWillNotDraw(false);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }


    /**
     * Does the same unregister and clear as onDetachedFromWindow without the View detach call, for
     * callers that release the view themselves.
     */
    public void cleanup(){

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ok to swallow this.
        }
        if(cancelRequestOnDetatch){
            clear();
        }

    }

    public void clearImage() {
        // After this, photo events stop reaching the view; clear() runs last, so the view ends
        // INVISIBLE rather than GONE.
        EventBus.getDefault().unregister(mPartyImageSubscriber);
        setVisibility(View.GONE);
        clear();
    }


    public void setVideoProfilePhoto(PhotoA photo ){

        // Registration must come before imageLoader.get, because on a cache hit get posts the
        // ProfilePhotoReadyEvent at once on the main thread.
        EventBus.getDefault().register(mPartyImageSubscriber);

        // Set before the request for the same reason: a cached event delivered during get must
        // already match lastPhotoId.
        lastPhotoId = photo.getId();

        mLastCachedUrl = photo.getWebpUrl();

        Note.log("Image_Tracker", "get photo");
        imageLoader.get(photo.getWebpUrl(), photo.getId());

    }




    public interface PhotoDisplayedListener {
        public void onPhotoDisplayed(Bitmap bm);
        public void onError();
    }


    public void onProfilePhotoReadyEvent(ProfilePhotoReadyEvent thumbReadyEvent ){


        // Every ProfilePhotoReadyEvent reaches every registered subscriber, so the id decides
        // ownership; with lastPhotoId 42, an event for photo 17 is ignored.
        if (thumbReadyEvent.profileSelviviaId == lastPhotoId) {

                setImageBitmap(thumbReadyEvent.thePhoto, true);
                setVisibility(View.VISIBLE);

                lastFullPhotoSet = thumbReadyEvent.profileSelviviaId;
        }
    }


    //<editor-fold desc="Event Subscribers">
    public static class ProfileImageSubscriber {
        /**
         * Weak reference, so an event that arrives after the view is collected is logged and
         * dropped rather than keeping the view alive.
         */
        private final WeakReference<ProfileAnimatedImageView> mImageRef;

        public ProfileImageSubscriber(ProfileAnimatedImageView image) {
            mImageRef = new WeakReference<ProfileAnimatedImageView>(image);
        }

        public void onEventMainThread(ProfilePhotoReadyEvent thumbReadyEvent) {
            if (mImageRef.get() != null) {
                Note.log("Image_Tracker", "onEventMainThread ProfilePhotoReadyEvent");
                mImageRef.get().onProfilePhotoReadyEvent(thumbReadyEvent);
            }else{

                Note.log("Image_Tracker", "errrrr1111111111");
            }
        }
    }
    //</editor-fold>

}
