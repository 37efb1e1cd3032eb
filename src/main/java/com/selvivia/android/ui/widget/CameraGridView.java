/*
 * Draws two vertical and two horizontal lines that divide the view into a three-by-three grid.
 * onDraw sets up the shared paint on each pass and hands the cell size to drawGrid.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraGridView extends View {
    private final Paint mPaint = new Paint();

    public CameraGridView(Context context) {
        super(context);
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later setters replace earlier ones, so the lines end up gray, anti-aliased strokes 3 px
        // wide.
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);

        // Integer division: on a 1000 px wide canvas the cell width is 333, so lines fall at 333
        // and 666 and the last column is one pixel wider.
        final int w = canvas.getWidth() / 3;
        final int h = canvas.getHeight() / 3;

        drawGrid(canvas, w, h);
    }

    /**
     * Only requests a redraw; the grid is recomputed from the canvas size in onDraw.
     */
    public void refreshAfterParamsSet(){
        invalidate();
    }

    private void drawGrid(final Canvas canvas, final int w, final int h){
        canvas.drawLine(w, 0, w, canvas.getHeight(), mPaint); // vertical
        canvas.drawLine(w*2, 0, w*2, canvas.getHeight(), mPaint); // vertical
        canvas.drawLine(0, h, canvas.getWidth(), h, mPaint); // horizontal
        canvas.drawLine(0, h*2, canvas.getWidth(), h*2, mPaint); // horizontal
    }
}
