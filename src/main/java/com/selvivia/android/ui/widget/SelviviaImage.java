/*
 * Wraps an image view with a download progress bar, a retry view, an id tag, a "wow" tag, an edit
 * button and a follow button, all from one inflated layout. Images come either from a URL, sized
 * by ViewUtil and fetched with the detail or general loader, or from a bitmap. The last requested
 * URL is kept so that failure reports for older requests are ignored and a tap on the retry view
 * can reload it. Progress events from the default EventBus, subscribed only while the view is
 * attached to a window, advance the bar for the URL the image view currently holds. Button clicks
 * go to an optional SelviviaImageListener.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.utils.ImageProgressUpdateEvent;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public class SelviviaImage extends FrameLayout {

    private Context mContext;

    private TypefaceTextView mIdTag;
    private TypefaceTextView mWowTag;
    private NewAnimatedImageView mImageView;
    private View mRetryView;
    private ProgressBar mProgressBar;
    private TypefaceTextView mChangeProfileButton;
    private TypefaceButton mFollowUnFollowButton;
    private ViewGroup mContainer;
    private View mProgressSpinner;
    private View mDisabledShield;
    private View mRootView;

    /**
     * Pixel height given to the image view in initView; it stays 0 when the one-argument
     * constructor skips applyAttrs.
     */
    private int mImageHeight = 0;

    private boolean mShowEditTag, mShowIdTag, mCenterCrop;

    /**
     * Whether the progress bar may be shown; once setShowProgressSpinner or a narrow size turns it
     * off, clearImage and retries leave the bar hidden.
     */
    private boolean mShowProgress = true;
    /**
     * URL of the most recent URL load, or null after a bitmap load; loadFailed and the retry click
     * both read it.
     */
    private String mLastCachedUrl;
    private boolean mUseDetailLoader = false;
    private SelviviaImageListener mSelviviaImageListener;

    public SelviviaImage(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public SelviviaImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // applyAttrs runs before initView because initView uses the tag flags and height it reads.
        applyAttrs(attrs);
        initView();
    }

    public SelviviaImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        applyAttrs(attrs);
        initView();
    }

    public Bitmap getImage() {
        return mImageView == null ? null : mImageView.getImage();
    }

    /**
     * Hides and empties the image view and resets the bar to 0, showing the bar again only when
     * progress display is allowed, ready for a new load.
     */
    public void clearImage() {
        mImageView.setVisibility(GONE);
        mImageView.clear();
        mProgressBar.setProgress(0);
        if (mShowProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void clearRequests() {
        mImageView.clearRequest();
    }

    /**
     * Returns the edit button when edit mode is on and the follow button otherwise, whatever their
     * visibility.
     */
    public TextView getVisibleButton() {
        return mShowEditTag ? mChangeProfileButton : mFollowUnFollowButton;
    }

    /**
     * A null URL is ignored here, so the previous image stays; the four-argument form does no such
     * check.
     */
    public void animate(String url, String slug, int width) {
        if (url != null)
            animate(url, slug, width, null);
    }

    /**
     * Clears the ignore-network setting that the bitmap form may set. The sized URL is recorded
     * before the request starts, so that loadFailed recognises a failure reported for it.
     */
    public void animate(String url, String slug, int width, NewAnimatedImageView.PhotoDisplayedListener photoDisplayedListener) {
        mImageView.setIgnoreNetwork(false);
        String cachedUrl = ViewUtil.getImageLoadUrl(url, width);
        mImageView.setPhotoDisplayedListener(photoDisplayedListener);
        ImageLoader2 networkImageLoader = mUseDetailLoader ? App.getApiController().getDetailImageLoader() : App.getApiController().getGeneralImageLoader();
        mLastCachedUrl = cachedUrl;
        mImageView.setImageUrl(cachedUrl, networkImageLoader, width);
    }

    public void useNoise() {
        mImageView.useNoise();
    }

    public void animate(Bitmap b, String slug) {
        animate(b, slug, true, false);
    }

    @SuppressWarnings("SameParameterValue")
    public void animate(Bitmap b, String slug, boolean show, boolean ignoreNetwork) {
        // With the last URL cleared, loadFailed treats any later failure report as current.
        mLastCachedUrl = null;
        mImageView.clear();
        mImageView.setImageBitmap(b, show, ignoreNetwork);
    }

    public void setIdTagText(String text) {
        mIdTag.setText(text);
    }

    /**
     * The edit and follow buttons take the complement of the given alpha, so 0.25 leaves them at
     * 0.75; the id tag itself is not changed.
     */
    public void setIdTagAlpha(float alpha) {
        if (mChangeProfileButton != null)
            mChangeProfileButton.setAlpha(1.0f - alpha);
        if (mFollowUnFollowButton != null)
            mFollowUnFollowButton.setAlpha(1.0f - alpha);
    }

    public void useCrop(boolean crop) {
        mImageView.useCrop(crop);
    }

    public void showWowTag(String text) {
        mWowTag.setText(text.toUpperCase());
        mWowTag.setVisibility(View.VISIBLE);
    }

    /**
     * The view-host flag only picks the green or the white tag background; the text is upper-cased
     * as in the one-argument form.
     */
    public void showWowTag(String text, boolean isViewHost) {
        if (isViewHost) {
            mWowTag.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_green));
        } else {
            mWowTag.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_white));
        }
        mWowTag.setText(text.toUpperCase());
        mWowTag.setVisibility(View.VISIBLE);
    }

    public View getWowTag() {
        return mWowTag;
    }

    public void clearWowTag() {
        mWowTag.setText("");
        mWowTag.setVisibility(View.GONE);
    }

    /**
     * Turning the id tag off also empties its text; checkForTags then re-applies both tag
     * visibilities.
     */
    public void setShowIdTag(Boolean showIdTag) {
        mShowIdTag = showIdTag;
        if (!showIdTag) {
            mIdTag.setText("");
        }
        checkForTags();
    }

    /**
     * Hiding clears the image first and then makes the bar invisible, since clearImage may have
     * just shown it.
     */
    public void showImage(boolean show) {
        if (show) {
            mImageView.setHidden(false);
        } else {
            clearImage();
            mImageView.setHidden(true);
            mProgressBar.setVisibility(INVISIBLE);
        }
    }

    public void hideIdTag() {
        mIdTag.setVisibility(GONE);
    }

    public void hideEditTag() {
        mShowEditTag = false;
        mChangeProfileButton.setVisibility(GONE);
    }

    public void showEditTag() {
        mShowEditTag = true;
        mChangeProfileButton.setVisibility(View.VISIBLE);
    }

    public void showFollowing() {
        mFollowUnFollowButton.setText(getResources().getString(R.string.label_following));
        mFollowUnFollowButton.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_white));
        mFollowUnFollowButton.setVisibility(View.VISIBLE);
    }

    public void showFollow() {
        mFollowUnFollowButton.setText(getResources().getString(R.string.label_follow));
        mFollowUnFollowButton.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_green));
        mFollowUnFollowButton.setVisibility(View.VISIBLE);
    }

    public void showCenterTag(String text) {
        mIdTag.setText(text);
        mIdTag.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_white));
        mIdTag.setVisibility(View.VISIBLE);
    }

    public void hideFollowing() {
        mFollowUnFollowButton.setVisibility(GONE);
    }

    public void setSelviviaImageListener(SelviviaImageListener listener) {
        mSelviviaImageListener = listener;
    }

    private void applyAttrs(AttributeSet attrs) {
        // Indices 0 to 2 follow the order of the SelviviaImage styleable, and each defaults to
        // false.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SelviviaImage);
        mShowEditTag = a.getBoolean(0, false);
        mShowIdTag = a.getBoolean(1, false);
        mCenterCrop = a.getBoolean(2, false);
        //handle the attrs that exist in the base class
        final TypedArray styledAttributes = mContext.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.height, android.R.attr.width});
        // Only the height is read; a missing height yields -1, which as a layout height equals
        // MATCH_PARENT.
        mImageHeight = styledAttributes.getDimensionPixelSize(0, -1);
        a.recycle();
        styledAttributes.recycle();
    }

    private void initView() {
        mRootView = inflate(getContext(), R.layout.animated_image_view, null);
        View v = mRootView;
        mProgressBar = (ProgressBar) v.findViewById(R.id.video_loading_progress);
        mContainer = (ViewGroup) v.findViewById(R.id.animated_image_view_container);
        if (!mShowProgress) {
            mProgressBar.setVisibility(View.GONE);
        }
        mImageView = (NewAnimatedImageView) v.findViewById(R.id.animatedImage);
        mRetryView = v.findViewById(R.id.image_loading_retry);
        // Failures from the image view go through loadFailed, which decides whether they belong to
        // the current request.
        mImageView.setImageFetchFailedListener(new NetworkView.ImageFetchFailedListener() {
            @Override
            public void onImageFailed(String url) {
                loadFailed(url);
            }
        });
        mIdTag = (TypefaceTextView) v.findViewById(R.id.id_tag);
        mIdTag.setFontExtraScale();
        mWowTag = (TypefaceTextView) v.findViewById(R.id.wow_tag);
        mWowTag.setFontExtraScale();
        setupClickListeners(v);
        checkForTags();
        // The image view gets full width and the height from applyAttrs.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mImageHeight);
        mImageView.setLayoutParams(params);
        addView(v);
    }

    /**
     * Acts only on a failure for the last requested URL, or on any failure after a bitmap load,
     * and only while progress display is allowed. Otherwise nothing is shown and no retry is
     * offered.
     */
    private void loadFailed(String url) {
        if (mLastCachedUrl == null || mLastCachedUrl.equals(url)) {
            if (mShowProgress) {
                mProgressBar.setVisibility(View.GONE);
                mRetryView.setVisibility(View.VISIBLE);
                mRetryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRetryView.setVisibility(View.GONE);
                        if (mShowProgress) {
                            mProgressBar.setProgress(0);
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                        // The listener removes itself, so a retry view left on screen cannot start
                        // a second reload; a new failure installs a fresh one.
                        mRetryView.setOnClickListener(null);
                        ImageLoader2 networkImageLoader = mUseDetailLoader ? App.getApiController().getDetailImageLoader() : App.getApiController().getGeneralImageLoader();
                        // The retry reloads the stored URL at a fixed width of 750 rather than the
                        // width of the first request.
                        mImageView.setImageUrl(mLastCachedUrl, networkImageLoader, 750);
                    }
                });
            }
        }
    }

    public void setImageBackgroundColor(int backgroundColorRid) {
        mContainer.setBackgroundColor(getResources().getColor(backgroundColorRid));
    }

    private void setupClickListeners(View v) {
        mChangeProfileButton = (TypefaceTextView) v.findViewById(R.id.edit_tag);
        mChangeProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelviviaImageListener != null)
                    mSelviviaImageListener.onChangePhotoClicked();
            }
        });

        mFollowUnFollowButton = (TypefaceButton) v.findViewById(R.id.follow_unfollow);
        mFollowUnFollowButton.useBold();
        mFollowUnFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelviviaImageListener != null)
                    mSelviviaImageListener.onFollowUnFollowClicked();
            }
        });
    }

    /**
     * Hides both tags first, so each call reflects only the current flags.
     */
    private void checkForTags() {
        mChangeProfileButton.setVisibility(View.GONE);
        mIdTag.setVisibility(View.GONE);
        if (mShowEditTag) {
            mChangeProfileButton.setVisibility(View.VISIBLE);
        }
        if (mShowIdTag) {
            mIdTag.setVisibility(View.VISIBLE);
        }
    }

    public void setShowProgressSpinner(boolean showProgressSpinner) {
        mShowProgress = showProgressSpinner;
        if (!mShowProgress && mProgressBar != null) {
            mProgressBar.setVisibility(GONE);
        }


    }

    public void setRound() {
        mImageView.setRound();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After each layout of this frame, marks the image view to lay out again on the next pass.
        mImageView.forceLayout();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        mImageView.invalidate();
    }

    public void setClearRequestOndetach() {
        mImageView.cancelRequestOnDetach();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any width from 1 to 499 pixels turns progress display off for good. A width of 0 is
        // skipped, and growing past 500 later does not turn it back on.
        if (w > 0 && w < 500) {
            //small views don't show the progress bar
            mShowProgress = false;
            mProgressBar.setVisibility(GONE);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * EventBus calls this on registered subscribers. It updates only for the URL the image view
     * currently holds and only moves forward, so a late event at 40 after one at 60 leaves the bar
     * at 60.
     */
    public void onEvent(ImageProgressUpdateEvent event) {
        if (event.mUrl != null && event.mUrl.equals(mImageView.getUrl())) {
            if (event.percentageComplete > mProgressBar.getProgress())
                mProgressBar.setProgress(event.percentageComplete);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Registration is tied to window attachment, so detached views stop receiving progress
            // events; a registration error is logged rather than thrown.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Moves the image and the two buttons separately; the id and wow tags are not moved.
     */
    public void translateTagOffset(float imageTraslation, float tagTranslation) {
        mImageView.setTranslationY(imageTraslation);
        mChangeProfileButton.setTranslationY(tagTranslation);
        mFollowUnFollowButton.setTranslationY(tagTranslation);
    }

    public void useDetailLoader() {
        mUseDetailLoader = true;
    }

    /**
     * Passing false leaves the current layer type as it is rather than switching back.
     */
    public void softwareAnimation(boolean needed) {
        if (needed) {
            mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void showAvatarSpinner(boolean show) {
        // The spinner is looked up on first use and then cached.
        if (mProgressSpinner == null) {
            mProgressSpinner = findViewById(R.id.avatar_spinner);
        }
        mProgressSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setEditTagText(String text) {
        mChangeProfileButton.setText(text);
    }

    public void setEditTagPadding(int left, int top, int right, int bottom) {
        mChangeProfileButton.setPadding(left, top, right, bottom);
    }

    public void showDisabledShield(boolean show) {
        // Looked up in the inflated root on first use and cached.
        if (mDisabledShield == null) {
            mDisabledShield = mRootView.findViewById(R.id.disabled_shield);
        }
        mDisabledShield.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface SelviviaImageListener {
        void onChangePhotoClicked();

        void onFollowUnFollowClicked();
    }

}
