/*
 * Compound on/off switch: it inflates a layout holding a ball view and a clickable button area,
 * and a click on the button calls toggle(). setChecked() notifies the listener, stores the value
 * and then runs changeState(), which plays the on or off animation on the ball and crossfades the
 * button's TransitionDrawable background. mTransitionOn records which layer the background shows,
 * so repeated calls with the same value do not restart the crossfade. The ball colour is read from
 * styled attributes before init() so that init() can paint it.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.selvivia.android.R;

public class InfiniteSwitchView extends RelativeLayout implements Checkable {

    private Context mContext;

    private RelativeLayout mButtonLayout;
    private View mImage;

    /**
     * Filled into the ball's GradientDrawable once, in init(); with the one-argument constructor
     * applyAttrs() is skipped and this stays 0.
     */
    private int mBallColor;

    private OnCheckedChangeListener onCheckedChangeListener;

    public void setOnCheckedChangeListener(
            OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    // value of the switch view
    private boolean mChecked;

    // whether the button background has been transitioned to its checked layer
    private boolean mTransitionOn;

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(InfiniteSwitchView infiniteWidgetSwitchView,
                                     boolean isChecked);
    }

    public InfiniteSwitchView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public InfiniteSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        applyAttrs(attrs);
        init(context);
    }

    public InfiniteSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        applyAttrs(attrs);
        init(context);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // change the checked value
        this.mChecked = !this.mChecked;
        // mChecked is already flipped when setChecked runs, so a listener reached from a click
        // sees isChecked() return the new value.
        setChecked(this.mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        // change the checked value
        if (onCheckedChangeListener != null) {
            // Called on every call, even when the value does not change, and before mChecked is
            // assigned, so isChecked() inside a callback reached directly still returns the
            // previous value.
            onCheckedChangeListener.onCheckedChanged(this,
                    checked);
        }
        this.mChecked = checked;
        changeState();
    }

    private void init(Context context) {

        final View v = inflate(getContext(), R.layout.infinite_widget_switch, null);
        mImage = v.findViewById(R.id.ball);
        mButtonLayout = (RelativeLayout) v.findViewById(R.id.button);
        mButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        ((GradientDrawable) mImage.getBackground()).setColor(mBallColor);
        addView(v);
    }

    // init params
    private void applyAttrs(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SwitchView);
        mBallColor = a.getColor(0,
                R.color.black);
        a.recycle();
    }

    private void changeState() {
        // The button background must be a TransitionDrawable; the mTransitionOn checks keep
        // forward and reverse calls paired, so setChecked(true) twice fades in only once, over 300
        // ms.
        final TransitionDrawable transition = (TransitionDrawable) mButtonLayout.getBackground();
        if (mChecked) {
            Animation countdown = AnimationUtils.loadAnimation(mContext,
                    R.anim.anim_switch_on);
            // Keeps the ball at the animation's end position instead of snapping back when it
            // finishes.
            countdown.setFillAfter(true);
            mImage.startAnimation(countdown);
            if (!mTransitionOn) {
                transition.startTransition(300);
            }
            mTransitionOn = true;
        } else {
            Animation countdown = AnimationUtils.loadAnimation(mContext,
                    R.anim.anim_switch_off);
            countdown.setFillAfter(true);
            mImage.startAnimation(countdown);
            if (mTransitionOn) {
                transition.reverseTransition(300);
            }
            mTransitionOn = false;
        }
    }
}
