/*
 * Pull-to-refresh header that fades and scales an image in as the user pulls, switches it to a
 * repeating pulse once the pull passes 1.2 of the refresh threshold, and shows a progress view
 * while the refresh runs. The frame layout drives it through the PtrUIHandler callbacks: reset
 * hides both views, prepare shows the image, position changes set its scale and alpha, begin swaps
 * the image for the progress bar, and complete hides the bar. The mPerformPulse flag is shared by
 * the position callback and the pulse loop. Setting it starts the loop, and clearing it in begin
 * or complete stops the next pulse.
 */
package com.selvivia.android.ui.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.selvivia.android.R;
import com.selvivia.android.ui.Animations;

public class FeedRefreshHeader extends FrameLayout implements PtrUIHandler {
    /**
     * Default duration in milliseconds for both flip animations, replaced by the first attribute
     * of the PtrClassicHeader styleable when the layout sets it.
     */
    private int mRotateAniTime = 150;
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;
    private View mProgressBar;
    private View mProgressImage;
    private boolean mPerformPulse;
    private boolean mToolbarOffsetDisabled;

    private final Handler mPulseHandler = new Handler();

    public FeedRefreshHeader(Context context) {
        super(context);
        initViews(null);
    }

    public FeedRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public FeedRefreshHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    protected void initViews(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PtrClassicHeader, 0, 0);
        if (arr != null) {
            // The duration has to be read before buildAnimation, which copies it into both
            // rotations.
            mRotateAniTime = arr.getInt(0, mRotateAniTime);
        }
        buildAnimation();

        // Inflating with this as root attaches the layout to this frame, so the lookups below
        // search its children.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.feed_refresh_header, this);
        mProgressBar = header.findViewById(R.id.refresh_header_progress);
        mProgressImage = header.findViewById(R.id.refresh_header_image);

        resetView();

        arr.recycle();
    }

    /**
     * Builds two mirrored rotations about the view centre, 0 to -180 degrees and back, with linear
     * timing; fillAfter keeps the end angle after each one finishes.
     */
    private void buildAnimation() {
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(mRotateAniTime);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(mRotateAniTime);
        mReverseFlipAnimation.setFillAfter(true);
    }

    private void resetView() {
        mProgressBar.setVisibility(View.GONE);
        mProgressImage.setVisibility(View.GONE);
        // The header is shifted down by the toolbar height on every reset, unless
        // disableToolbarOffset has set the flag.
        if (!mToolbarOffsetDisabled) {
            setTranslationY(getResources().getDimensionPixelOffset(R.dimen.toolbar_height));
        }
    }

    @Override
    public void onUIReset(CustomPtrFrameLayout frame) {
        resetView();
    }

    @Override
    public void onUIRefreshPrepare(CustomPtrFrameLayout layout) {
        mProgressImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshBegin(CustomPtrFrameLayout frame) {
        mPerformPulse = false;

        mProgressImage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshComplete(CustomPtrFrameLayout frame) {
        mPerformPulse = false;

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onUIPositionChange(CustomPtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Scaling happens only between prepare and begin, while the image is visible, and stops
        // once the pulse has started.
        if (!mPerformPulse && mProgressImage.getVisibility() == View.VISIBLE) {
            // The percentage is capped at 1 so alpha and scale stay in 0..1. At 0.6 the image is
            // 60% size and 60% opaque; at 1.1 it stays at full size.
            float percentage = (float) Math.min(ptrIndicator.getLastPercent(), 1.0);
            mProgressImage.setAlpha(percentage);
            mProgressImage.setScaleX(percentage);
            mProgressImage.setScaleY(percentage);
            // This uses the uncapped value, so the pulse starts when the pull reaches 1.2. The
            // flag set here makes later position updates skip the scaling and keeps the pulse from
            // starting twice.
            if (ptrIndicator.getLastPercent() >= 1.2) {
                mPerformPulse = true;

                mProgressImage.setAlpha(1f);
                performPulse(false);
            }
        }
    }

    /**
     * Each call starts the refresh animation in one direction, and its end listener calls this
     * method again with the opposite direction. The in and out pulses therefore alternate for as
     * long as mPerformPulse stays true. Clearing the flag does not cancel the running animation;
     * the loop ends when that animation finishes.
     */
    private void performPulse(final boolean in) {
        if (mPerformPulse) {
            mProgressImage.startAnimation(Animations.getRefreshAnimation(in, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {

                }

                @Override
                public void onAnimationEnd(Animation a) {
                    performPulse(!in);
                }

                @Override
                public void onAnimationRepeat(Animation a) {

                }
            }));
        }
    }

    /**
     * The flag stops later resets from applying the toolbar offset. The header is moved up by its
     * own height, which getHeight reports as 0 before layout.
     */
    public void disableToolbarOffset() {
        mToolbarOffsetDisabled = true;
        setTranslationY(getHeight() * -1);
    }
}
