/*
 * Each onDraw call takes the next frame from SEQUENCE, cuts it from the strip and draws it
 * stretched to the canvas. The frame is drawn as a rectangle or, after setRound, as a circle
 * filled through a bitmap shader. clear drops the bitmap, so later draws return early.
 */
package com.selvivia.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Plays a strip bitmap (five equal frames stacked vertically) as a loop that bounces back and
 * forth, one frame per draw: 0 1 2 3 4 3 2 1. Each frame is scaled to the canvas.
 */
public class ImageStrip {

    private static final int FRAME_COUNT = 5;

    /**
     * Frame order of one loop; the end frames are not repeated.
     */
    private static final int[] SEQUENCE = {0, 1, 2, 3, 4, 3, 2, 1};

    private Bitmap mStrip;
    private final Rect mFrameRect = new Rect();
    private final Rect mDestRect = new Rect();
    /**
     * Index into SEQUENCE, advanced once per drawn frame and wrapped after 8 draws.
     */
    private int mStep = 0;
    /**
     * Null until setRound is called; while null, frames are drawn as plain rectangles.
     */
    private Paint mRoundPaint;

    public ImageStrip(Bitmap strip) {
        mStrip = strip;
    }

    /**
     * Draws the frames clipped to the largest circle fitting the canvas.
     */
    public void setRound() {
        mRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRoundPaint.setFilterBitmap(true);
    }

    /**
     * Draws the current frame over the whole canvas and moves to the next one. Does nothing once
     * cleared.
     */
    public void onDraw(Canvas canvas) {
        if (mStrip == null || mStrip.isRecycled() || canvas == null) {
            return;
        }
        // Integer division: a strip 502 px tall gives 100 px frames, and its last 2 rows are never
        // drawn.
        int frameHeight = mStrip.getHeight() / FRAME_COUNT;
        if (frameHeight == 0) {
            return;
        }
        int frame = SEQUENCE[mStep];
        mStep = (mStep + 1) % SEQUENCE.length;

        // For frame 3 with 100 px frames, the source is rows 300 to 400 across the full width.
        mFrameRect.set(0, frame * frameHeight, mStrip.getWidth(), (frame + 1) * frameHeight);
        mDestRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

        if (mRoundPaint == null) {
            canvas.drawBitmap(mStrip, mFrameRect, mDestRect, null);
        } else {
            BitmapShader shader = new BitmapShader(mStrip, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Moves the chosen frame to the origin, then scales it to the canvas. The circle shows
            // only that frame, and the clamped rest of the strip falls outside the canvas.
            matrix.setTranslate(0, -mFrameRect.top);
            matrix.postScale(mDestRect.width() / (float) mFrameRect.width(),
                    mDestRect.height() / (float) mFrameRect.height());
            shader.setLocalMatrix(matrix);
            mRoundPaint.setShader(shader);
            canvas.drawCircle(mDestRect.exactCenterX(), mDestRect.exactCenterY(),
                    Math.min(mDestRect.width(), mDestRect.height()) / 2f, mRoundPaint);
        }
    }

    /**
     * Drops the bitmap; later draws do nothing. The bitmap is not recycled, as its owner may still
     * use it.
     */
    public void clear() {
        mStrip = null;
        if (mRoundPaint != null) {
            mRoundPaint.setShader(null);
        }
    }
}
