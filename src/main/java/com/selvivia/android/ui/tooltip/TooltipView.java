/*
 * Draws a filled bubble behind a TextView's text. The constructor fixes the arrow and corner sizes
 * in pixels, reads the colour and the arrow side from attributes, and adds the arrow's height to
 * that side's padding. Each onDraw asks the chosen ArrowLocation to rebuild the shared Path from
 * the view's current size before filling it. The ArrowLocation classes read the path and sizes
 * through package-private getters.
 */
package com.selvivia.android.ui.tooltip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvivia.android.R;

/**
 * A text bubble with rounded corners and an arrow, centred on its top or bottom edge, pointing at
 * what it explains. Layout attributes: tooltipColor (the bubble's colour) and arrowLocation (top
 * or bottom, bottom by default). The text keeps clear of the arrow.
 */
public class TooltipView extends TextView {

    /**
     * Value of arrowLocation that puts the arrow on top; any other value, including the default 1,
     * leaves it at the bottom.
     */
    private static final int ARROW_LOCATION_TOP = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mArrowHeight;
    private final int mArrowWidth;
    private final float mCornerRadius;
    private ArrowLocation mArrowLocation = new BottomArrowLocation();

    public TooltipView(Context context) {
        this(context, null);
    }

    public TooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TooltipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sizes are given in dp and turned into pixels: at density 2 the arrow is 16 px high and
        // 32 px wide, and corners have an 8 px radius. The int casts truncate.
        float density = getResources().getDisplayMetrics().density;
        mArrowHeight = (int) (8 * density);
        mArrowWidth = (int) (16 * density);
        mCornerRadius = 4 * density;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TooltipView, defStyle, 0);
            mPaint.setColor(a.getColor(R.styleable.TooltipView_tooltipColor, Color.BLACK));
            if (a.getInt(R.styleable.TooltipView_arrowLocation, 1) == ARROW_LOCATION_TOP) {
                mArrowLocation = new TopArrowLocation();
            }
            a.recycle();
        }
        boolean top = mArrowLocation instanceof TopArrowLocation;
        // Padding is changed only here, so the arrow's strip stays free of text; a later
        // setPadding call sets plain values and loses this extra space.
        setPadding(getPaddingLeft(), getPaddingTop() + (top ? mArrowHeight : 0),
                getPaddingRight(), getPaddingBottom() + (top ? 0 : mArrowHeight));
    }

    public void setTooltipColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bubble is filled before super.onDraw, so the text lands on top of it. The path is
        // rebuilt every frame, so size changes need no extra handling.
        mArrowLocation.configureDraw(this, canvas);
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }

    Path getTooltipPath() {
        return mPath;
    }

    int getArrowHeight() {
        return mArrowHeight;
    }

    int getArrowWidth() {
        return mArrowWidth;
    }

    float getCornerRadius() {
        return mCornerRadius;
    }

    /** The arrow on the top edge, the bubble below it. */
    static class TopArrowLocation implements ArrowLocation {
        @Override
        public void configureDraw(TooltipView parent, Canvas canvas) {
            Path path = parent.getTooltipPath();
            float w = parent.getWidth();
            float h = parent.getHeight();
            float arrowH = parent.getArrowHeight();
            float half = parent.getArrowWidth() / 2f;
            path.reset();
            // The rounded body leaves an arrow-high strip at the top. The triangle's base sits on
            // the body's edge and its apex on the view's top edge, centred: width 200 with a 32 px
            // arrow gives a base from 84 to 116 and the apex at 100.
            path.addRoundRect(0, arrowH, w, h, parent.getCornerRadius(), parent.getCornerRadius(), Path.Direction.CW);
            path.moveTo(w / 2 - half, arrowH);
            path.lineTo(w / 2, 0);
            path.lineTo(w / 2 + half, arrowH);
            path.close();
        }
    }

    /** The arrow on the bottom edge, the bubble above it. */
    static class BottomArrowLocation implements ArrowLocation {
        @Override
        public void configureDraw(TooltipView parent, Canvas canvas) {
            Path path = parent.getTooltipPath();
            float w = parent.getWidth();
            float h = parent.getHeight();
            float arrowH = parent.getArrowHeight();
            float half = parent.getArrowWidth() / 2f;
            path.reset();
            // Mirror of the top case: the body stops one arrow height above the bottom, and the
            // apex touches the bottom edge.
            path.addRoundRect(0, 0, w, h - arrowH, parent.getCornerRadius(), parent.getCornerRadius(), Path.Direction.CW);
            path.moveTo(w / 2 - half, h - arrowH);
            path.lineTo(w / 2, h);
            path.lineTo(w / 2 + half, h - arrowH);
            path.close();
        }
    }
}
