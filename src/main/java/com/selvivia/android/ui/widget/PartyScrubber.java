/*
 * A SeekBar that paints its own flat bar, a colored part from the left edge up to the progress
 * fraction and a black rest, and switches between three states: big, small and hidden. A touch
 * outside the right edge strip makes the bar big, and touches and drag ends schedule a hide 350 ms
 * later through the Handler. makeBig and makeSmall cancel pending hides by clearing the request
 * map. Each state change tells the ViewListener how far to shift its own content, and progress
 * changes report the integer progress to it. Nothing is drawn until setColor has run, and the
 * listener must be set before makeSmall, hide or a progress change, which call it directly.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.utils.ViewUtil;

public class PartyScrubber extends SeekBar {

    private Paint paintProgress;
    private Paint paintVoid;
    /**
     * Fraction of the width to fill; the seek callback stores progress / 100, so 40 becomes 0.4.
     */
    private float progress;
    private ViewListener mListener;
    private boolean supportsTouch = false;
    private Handler mHandler = new Handler();

    /**
     * Pending hide requests keyed by random id; true means the hide may still run, and clearing
     * the map cancels every pending one.
     */
    private SparseArray<Boolean> mRequests = new SparseArray<>();

    /**
     * Big is both flags false, small is isSmall, hidden is isHidden; the bar starts hidden.
     */
    private boolean isSmall = false;
    private boolean isHidden = true;

    public interface ViewListener {
        void onProgressUpdated(int progress);
        void setTranslationY(int deltaY);
    }

    public PartyScrubber(Context context) {
        super(context);
        initSeekWatcher();
    }

    public PartyScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeekWatcher();
    }

    public PartyScrubber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSeekWatcher();
    }

    public void setColor(String hexColor) {
        if (paintProgress == null)
            paintProgress = new Paint();
        if (paintVoid == null)
            paintVoid = new Paint();
        // A null or empty color falls back to hyper_green; the rest of the bar is always black.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (hexColor != null && !hexColor.isEmpty()) {
            paintProgress.setColor(Color.parseColor(hexColor));
            paintVoid.setColor(Color.BLACK);
        } else {
            paintProgress.setColor(getResources().getColor(R.color.hyper_green));
            paintVoid.setColor(Color.BLACK);
        }
    }

    /**
     * This float overload only sets the drawn fraction; it does not change SeekBar's own integer
     * progress or call the change listener.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (paintProgress != null) {
            // Example: width 1000 and progress 0.25 give border 250, filled 0 to 250 and black 250
            // to 1000.
            int border = (int) (canvas.getWidth() * progress);
            Rect progressRect = new Rect(0, 0, border, canvas.getHeight());
            canvas.drawRect(progressRect, paintProgress);
            if (paintVoid != null) {
                Rect voidRect = new Rect(border, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(voidRect, paintVoid);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches in the right edge strip unhandled here.
        if (rightMostQuarter(event))
            return false;
        if (isSmall || isHidden)
            makeBig();
        // After makeBig this is always true, so each accepted event (down, move, up) clears
        // pending hides and schedules a new one, and the bar hides 350 ms after the last.
        if (isBig()) {
            mRequests.clear();
            hideWithDelay();
        }
        return super.onTouchEvent(event);
    }

    private boolean rightMostQuarter(MotionEvent event) {
        int diff = getWidth() - (int)event.getX();
        // The strip is a sixth of the width: at width 600, events with x above 500 give diff below
        // 100 and are ignored.
        return diff < getWidth() / 6;
    }

    private boolean isBig() {
        return !isSmall && !isHidden;
    }

    public void setViewListener(ViewListener viewListener) {
        mListener = viewListener;
    }

    public void makeBig() {
        mRequests.clear();
        isSmall = false;
        isHidden = false;
        setTranslationY(0);
        setAlpha(1f);
        if (mListener != null)
            mListener.setTranslationY(-1 * ViewUtil.convertToPx(40, getResources()));
        else
            Crashlytics.logException(new RuntimeException("null listener in makeBig parties"));
    }

    public void hideWithDelay() {
        // Ids fall in 0 to 9999 and serve as SparseArray keys.
        final Integer requestID = (int) (Math.random() * 10000);
        mRequests.put(requestID, true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide only if this request wasn't cancelled in the meantime
                if (mRequests.get(requestID, false)) {
                    hide();
                    // Marks the request done so it cannot trigger twice.
                    mRequests.put(requestID, false);
                }
            }
        }, 350);
    }

    public void hide() {
        isSmall = false;
        isHidden = true;
        setTranslationY(0);
        setAlpha(.0001f);
        // convertToPx(0) is 0, so this resets the listener's shift.
        mListener.setTranslationY(-1 * ViewUtil.convertToPx(0, getResources()));
    }

    public void makeSmall() {
        mRequests.clear();
        isSmall = true;
        isHidden = false;
        setAlpha(1f);
        // The small bar moves down 30 dp while the listener's content moves up 10 dp.
        setTranslationY(ViewUtil.convertToPx(30, getResources()));
        mListener.setTranslationY(-1 * ViewUtil.convertToPx(10, getResources()));
    }

    private void initSeekWatcher() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for changes made in code (fromUser false), and the listener is called
                // in both cases.
                mListener.onProgressUpdated(progress);
                PartyScrubber.this.progress = ((float)progress / 100f);
                invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ending a drag schedules a hide, so the bar hides 350 ms after release unless
                // another touch cancels it.
                hideWithDelay();
            }
        });
        supportsTouch = true;
    }

}
