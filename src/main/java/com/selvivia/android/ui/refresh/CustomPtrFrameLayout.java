/*
 * Moves a header and its content together by one vertical offset kept in a PtrIndicator.
 * dispatchTouchEvent decides when a drag belongs to the frame rather than to the content. moveTo
 * applies every offset change and drives the status from INIT through PREPARE, LOADING and
 * COMPLETE back to INIT, and animateTo eases the offset after release or completion. onMeasure
 * stores the header height in the indicator and onLayout places both views by the current offset,
 * so a relayout keeps the pull where it is. Handlers are called in the order they were added.
 */
package com.selvivia.android.ui.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh frame: a header above one content view. Pulling the content down while the
 * {@link PtrHandler} allows it moves both down (at a resistance); letting go past 1.2 header
 * heights starts a refresh, which holds the header in view until {@link #refreshComplete()}.
 * Every {@link PtrUIHandler} hears each state change and position change.
 * <p>
 * The header is the view given to {@link #setHeaderView(View)}, or else the first of two children
 * from the layout; the content is the other child.
 */
public class CustomPtrFrameLayout extends ViewGroup {

    /**
     * One refresh cycle runs INIT at rest, PREPARE once the offset leaves 0, LOADING after a
     * release past the refresh line, COMPLETE after refreshComplete(), and INIT again when the
     * offset returns to 0.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * The offset moves by the finger's distance divided by this, so a 170 px finger move shifts it
     * by 100 px.
     */
    private static final float RESISTANCE = 1.7f;
    /**
     * With a 200 px header the refresh line is 240 px, reached after about 408 px of finger
     * travel.
     */
    private static final float RATIO_TO_REFRESH = 1.2f;
    private static final int DURATION_TO_HEADER = 200;
    private static final int DURATION_TO_CLOSE = 300;

    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private final PtrIndicator mIndicator = new PtrIndicator();
    private PtrHandler mPtrHandler;
    private View mHeaderView;
    private View mContent;
    private byte mStatus = PTR_STATUS_INIT;

    private final int mTouchSlop;
    /**
     * mDownX and mDownY hold where the touch began, for the slop test. mLastY holds the previous
     * move's y, for the per-move delta.
     */
    private float mDownX, mDownY, mLastY;
    private boolean mDragging;
    /**
     * True between a down and its up or cancel. While it is set, refreshComplete() leaves the
     * header where the finger holds it.
     */
    private boolean mUnderTouch;
    private ValueAnimator mAnimator;

    public CustomPtrFrameLayout(Context context) {
        this(context, null);
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A header given here replaces any earlier one. Its default params are full width and wrapped
     * height, and they must be MarginLayoutParams because onMeasure and onLayout cast them.
     */
    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(header);
    }

    /**
     * Adding the same handler twice is ignored, so it is not called twice per event.
     */
    public void addPtrUIHandler(PtrUIHandler handler) {
        if (!mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    /**
     * Ends a refresh: the header is told and slides back out of view.
     */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshComplete(this);
        }
        // With the finger still down, the slide waits for the release; onRelease then sees
        // COMPLETE and sends the header back to 0.
        if (!mUnderTouch) {
            animateTo(0, DURATION_TO_CLOSE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only an inflated frame with exactly two children picks its header this way. Otherwise
        // setHeaderView must supply one, or touches pass straight through to the children.
        if (mHeaderView == null && getChildCount() == 2) {
            mHeaderView = getChildAt(0);
        }
        findContent();
    }

    private void findContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeaderView) {
                mContent = getChildAt(i);
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Covers children added in code after inflation.
        if (mContent == null) {
            findContent();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        if (mHeaderView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mHeaderView.getLayoutParams();
            // Margins count toward the header height, so the header is fully hidden at offset 0
            // and fully shown at offset equal to the height.
            mIndicator.setHeaderHeight(mHeaderView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = mIndicator.getCurrentPosY();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (mHeaderView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mHeaderView.getLayoutParams();
            // The header sits one header height above the content. With a 200 px header and an
            // offset of 50, its top is at -150 plus padding and margin, so its lower 50 px show.
            int headerTop = top + lp.topMargin + offset - mIndicator.getHeaderHeight();
            mHeaderView.layout(left + lp.leftMargin, headerTop, left + lp.leftMargin + mHeaderView.getMeasuredWidth(),
                    headerTop + mHeaderView.getMeasuredHeight());
        }
        if (mContent != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mContent.getLayoutParams();
            int contentTop = top + lp.topMargin + offset;
            mContent.layout(left + lp.leftMargin, contentTop, left + lp.leftMargin + mContent.getMeasuredWidth(),
                    contentTop + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || mContent == null || mHeaderView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mUnderTouch = true;
                mDragging = false;
                mDownX = e.getX();
                mDownY = mLastY = e.getY();
                if (mAnimator != null && mAnimator.isRunning() && mStatus != PTR_STATUS_LOADING) {
                    // Catches the header where it is, so the finger can go on from there.
                    mAnimator.cancel();
                }
                // Children still get the down, but true is returned either way, so the rest of the
                // gesture comes through here.
                super.dispatchTouchEvent(e);
                return true;

            case MotionEvent.ACTION_MOVE:
                float y = e.getY();
                float dy = y - mLastY;
                mLastY = y;
                if (!mDragging) {
                    float totalY = y - mDownY;
                    // A drag starts only after the touch slop is passed, and only when the move is
                    // more vertical than horizontal.
                    if (Math.abs(totalY) > mTouchSlop && Math.abs(totalY) > Math.abs(e.getX() - mDownX)) {
                        boolean pullingDown = totalY > 0 && mIndicator.getCurrentPosY() == 0
                                && mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView);
                        // From rest, only a downward pull that the PtrHandler allows starts a
                        // drag. With the header already out, a move in either direction does, so
                        // the user can push it back up.
                        if (pullingDown || mIndicator.getCurrentPosY() > 0) {
                            mDragging = true;
                            // The content gets a cancel so it drops its own press or scroll once
                            // the frame takes over.
                            sendCancelToChildren(e);
                        }
                    }
                }
                if (mDragging) {
                    // Each move's delta is rounded, so a move under about 0.85 px changes nothing:
                    // 0.8 / 1.7 rounds to 0.
                    moveTo(mIndicator.getCurrentPosY() + Math.round(dy / RESISTANCE));
                    return true;
                }
                return super.dispatchTouchEvent(e);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mUnderTouch = false;
                // A release with the header out is settled even if this gesture never dragged, for
                // example after the finger caught a running animation.
                if (mIndicator.getCurrentPosY() > 0) {
                    onRelease();
                }
                if (mDragging) {
                    mDragging = false;
                    return true;
                }
                return super.dispatchTouchEvent(e);

            default:
                return super.dispatchTouchEvent(e);
        }
    }

    private void sendCancelToChildren(MotionEvent e) {
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Past the refresh line a refresh starts and the header settles in full view; otherwise the
     * header goes back up. While refreshing, the header settles in full view again.
     */
    private void onRelease() {
        int headerHeight = mIndicator.getHeaderHeight();
        if (mStatus == PTR_STATUS_LOADING) {
            // Pushed partly back up while loading, the header stays where it was left; pulled
            // further down, it settles at the full height.
            animateTo(Math.min(mIndicator.getCurrentPosY(), headerHeight), DURATION_TO_HEADER);
        } else if (mStatus == PTR_STATUS_PREPARE && mIndicator.getCurrentPosY() >= headerHeight * RATIO_TO_REFRESH) {
            mStatus = PTR_STATUS_LOADING;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshBegin(this);
            }
            animateTo(headerHeight, DURATION_TO_HEADER);
            if (mPtrHandler != null) {
                mPtrHandler.onRefreshBegin(this);
            }
        } else {
            animateTo(0, DURATION_TO_CLOSE);
        }
    }

    /**
     * Any running animation is dropped first and the new one starts from the current offset, so a
     * refresh's slide-in replaces a closing slide and the other way round.
     */
    private void animateTo(int target, int duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mIndicator.getCurrentPosY(), target);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    /**
     * Moves header and content to the given offset (never above 0) and reports it.
     */
    private void moveTo(int pos) {
        // Negative offsets are clamped, so a fast upward drag stops with the header hidden.
        pos = Math.max(0, pos);
        int change = pos - mIndicator.getCurrentPosY();
        if (change == 0) {
            return;
        }
        // The first step away from 0 while at rest marks the pull as PREPARE before the handlers
        // see the new position.
        if (mIndicator.getCurrentPosY() == 0 && mStatus == PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        mIndicator.setCurrentPos(pos);
        // The views are shifted by the difference instead of being laid out again; a later
        // onLayout puts them in the same place because it reads the same offset.
        mHeaderView.offsetTopAndBottom(change);
        mContent.offsetTopAndBottom(change);
        invalidate();
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIPositionChange(this, mUnderTouch, mStatus, mIndicator);
        }
        // At 0, a pull that never refreshed or a finished refresh returns to INIT; a LOADING frame
        // pushed up to 0 keeps loading.
        if (pos == 0 && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Measuring and layout cast every child's params to MarginLayoutParams, so only those are
        // accepted.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
