/*
 * Lays out an image, a crop overlay and a thin progress bar by hand, and lets the user drag the
 * image vertically behind the overlay to choose a crop. The gesture detector turns scrolls into a
 * clamped offset bounded by limits that onLayout computes, and getCropAmount converts that offset
 * into a fraction of the image height. Changing crop mode forces a new layout; a tap can only
 * switch crop mode on, and it then tells the listener. While attached, the view is registered on
 * the default EventBus so download progress events for the shown image advance the bar.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.utils.ImageProgressUpdateEvent;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;

public class CropView extends ViewGroup {
    private View mCropOverlay;
    private NewAnimatedImageView mAnimatedImageView;
    private ProgressBar mProgressBar;
    private boolean mIsCropEnabled = true;
    private GestureDetector mGestureDetector;
    private int mScrollAmount;
    private int mScrollLimitMin;
    private int mScrollLimitMax;
    private CropToggleListener mCropToggleListener;
    private int mProgressMargin;
    private double mImageHeight;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {
        View mView = LayoutInflater.from(context).inflate(R.layout.crop_view, this, true);

        mAnimatedImageView = (NewAnimatedImageView) mView.findViewById(R.id.crop_image_view);
        mCropOverlay = mView.findViewById(R.id.crop_overlay);
        mProgressBar = (ProgressBar)mView.findViewById(R.id.video_loading_progress);
        mProgressMargin = context.getResources().getDimensionPixelOffset(R.dimen.default_padding);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, and the compound assignment
                // truncates the float to int. The clamp keeps the offset within the limits set in
                // onLayout, which are both 0 outside crop mode.
                mScrollAmount += distanceY;

                mScrollAmount = Math.max(Math.min(mScrollAmount, mScrollLimitMax), mScrollLimitMin);

                mAnimatedImageView.setTranslationY(-mScrollAmount);

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final boolean newCropEnabled = !mIsCropEnabled;
                // Tapping only enables crop mode; when it is already on, the tap is consumed with
                // no effect. A listener must be set before this path runs.
                if (newCropEnabled) {
                    setCropEnabled(newCropEnabled);
                    mCropToggleListener.CropToggle(newCropEnabled);
                }

                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps this view receiving the rest of each gesture, which the detector
        // needs in order to recognise scrolls.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();

        // Image height follows a 3:4 width-to-height ratio. Example with width 300 in crop mode:
        // the image is 400 tall, from 100 to 500, the overlay runs from 150 to 450, the progress
        // bar sits at 300 and the scroll limits are -50 to 50. Outside crop mode the image and
        // overlay both span 60 to 460 and scrolling is pinned at 0.
        mImageHeight = Math.floor(width * 4d / 3d);

        int mTopBound;
        int mBottomBound;

        if (mIsCropEnabled) {
            mTopBound = width / 3; // crop mode - image at 1/3rd width
            mBottomBound = (int)(mTopBound * 1.5);  // crop mode - overlay at 1.5 x image offset
        } else {
            mTopBound = width / 5; // not crop mode - image at 1/5th width
            mBottomBound = mTopBound;

        }

        final int mBottomImage = (int)(mTopBound + mImageHeight);
        final int mBottomCrop = mIsCropEnabled ? (int)(mBottomBound + width) : (int)(mBottomBound + mImageHeight);

        mAnimatedImageView.layout(0 ,mTopBound, width, mBottomImage);
        mCropOverlay.layout(0, mBottomBound, width, mBottomCrop);

        // The bar is centred vertically in the overlay, is 4 px tall and is inset by the default
        // padding on both sides.
        final int progressTop = mBottomBound + (mBottomCrop - mBottomBound) / 2;
        mProgressBar.layout(mProgressMargin, progressTop, width - mProgressMargin, progressTop + 4);

        mScrollLimitMax = mIsCropEnabled ? mBottomImage - mBottomCrop : 0;
        mScrollLimitMin = mIsCropEnabled ? mTopBound - mBottomBound : 0;
    }

    public double getCropAmount() {
        // The offset is measured from the lowest limit, as a fraction of image height: with the
        // example above, an offset of 0 gives (0 - -50) / 400 = 0.125.
        double scrollAmt = mScrollAmount - mScrollLimitMin;
        return  scrollAmt / mImageHeight;
    }

    public void cropImage(final String mImageUrl, final String mImageSlug, final boolean cropEnabled, final int cachedWidth) {
        setCropEnabled(cropEnabled);
        // ViewUtil sizes the URL for cachedWidth before the shared general image loader fetches
        // it.
        mAnimatedImageView.setImageUrl(ViewUtil.getImageLoadUrl(mImageUrl, cachedWidth), App.getApiController().getGeneralImageLoader(), 750);
        mAnimatedImageView.setVisibility(VISIBLE);
    }

    public void setCropToggleListener(final CropToggleListener listener) {
        mCropToggleListener = listener;
    }

    private void setCropEnabled(final boolean isEnabled) {
        // Relayout happens only when the mode actually changes, since onLayout derives every bound
        // and scroll limit from it.
        if (mIsCropEnabled != isEnabled) {
            mIsCropEnabled = isEnabled;
            requestLayout();
        }
    }

    public void onEvent(ImageProgressUpdateEvent event) {

        // Only events for the URL currently shown, and only increases, are applied, so late or
        // out-of-order events cannot move the bar backwards.
        if (event.mUrl != null && event.mUrl.equals(mAnimatedImageView.getUrl())
                && event.percentageComplete > mProgressBar.getProgress()) {
            mProgressBar.setProgress(event.percentageComplete);
        }
    }

    public interface CropToggleListener {
        void CropToggle(final boolean isCropEnabled);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregistering on detach, so the bus stops delivering onEvent
        // once the view leaves the window.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }
}
