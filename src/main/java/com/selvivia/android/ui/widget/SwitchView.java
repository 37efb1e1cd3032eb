/*
 * Builds a switch from an inflated layout holding a ball view and a clickable track. A click
 * toggles, and each setChecked call notifies the listener, stores the state and animates.
 * changeState slides the ball with a fill-after animation and runs the track's TransitionDrawable
 * forward when checked, or back when unchecked, using mTrackChecked to know whether the track was
 * last turned on.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.selvivia.android.R;

public class SwitchView extends RelativeLayout implements Checkable {

    private int mBallColor;
    private View mImage;
    private Context mContext;
    private boolean mChecked;
    private RelativeLayout mButtonLayout;
    /**
     * Whether the track transition was last run forward; unchecking reverses it only in that case
     * and otherwise resets it straight to its first layer.
     */
    private boolean mTrackChecked;

    public SwitchView(Context context) {
        // This constructor reads no attributes, so the ball color stays at 0, which as an ARGB
        // color is transparent.
        super(context);
        mContext = context;
        init(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        applyAttrs(attrs);
        init(context);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        applyAttrs(attrs);
        init(context);
    }

    private OnCheckedChangeListener onCheckedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // The state flips before setChecked runs, so a listener called from a click already sees
        // the new value through isChecked.
        mChecked = !mChecked;
        setChecked(mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        // The listener fires on every call, even when the value does not change, and before
        // mChecked is stored; when setChecked is called directly, isChecked inside the listener
        // still returns the old state.
        if(onCheckedChangeListener!=null){
            onCheckedChangeListener.onCheckedChanged(this,checked);
        }
        mChecked=checked;
        changeState();
    }

    private void init(Context context) {
        // Inflated without a parent and then added as a child. The layout must contain views with
        // ids ball and button, the ball's background must be a GradientDrawable and the button's
        // background a TransitionDrawable, since both are cast.
        View view = inflate(getContext(), getLayout(), null);

        mImage = view.findViewById(R.id.ball);
        mButtonLayout = (RelativeLayout) view.findViewById(R.id.button);
        mButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        GradientDrawable drawable = (GradientDrawable) mImage.getBackground();
        drawable.setColor(mBallColor);

        addView(view);
    }

    /**
     * Subclasses can return another layout with the same ids; it is called from the constructors,
     * before any subclass fields are set.
     */
    protected int getLayout() {
        return R.layout.widget_switch;
    }

    private void applyAttrs(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SwitchView);

        // Index 0 is the first attribute of the SwitchView styleable; black is used when it is
        // absent.
        mBallColor = typedArray.getColor(0, mContext.getResources().getColor(R.color.black));

        typedArray.recycle();
    }

    private void changeState() {
        TransitionDrawable transition = (TransitionDrawable) mButtonLayout.getBackground();

        Animation anim;

        if(mChecked) {
            anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_switch_on);
            // Fill-after keeps the ball at the animation's end position, since a view animation
            // does not move the view itself.
            anim.setFillAfter(true);
            mImage.startAnimation(anim);

            transition.startTransition(225);
        } else {
            anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_switch_off);
            anim.setFillAfter(true);
            mImage.startAnimation(anim);

            if (mTrackChecked) {
                transition.reverseTransition(225);
            } else {
                transition.resetTransition();
            }
        }
        mTrackChecked = mChecked;
    }

    /**
     * A replacement must also be a TransitionDrawable, because changeState casts the track
     * background on every state change.
     */
    public void setTrackBackground(Drawable background) {
        if (mButtonLayout != null) {
            mButtonLayout.setBackground(background);
        }
    }

    public static interface OnCheckedChangeListener{

        void onCheckedChanged(SwitchView view, boolean isChecked);
    }

}
