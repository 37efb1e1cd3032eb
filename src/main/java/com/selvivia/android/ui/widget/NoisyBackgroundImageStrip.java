/*
 * Draws an animated noise background: each onDraw fills the canvas black, paints one of four noise
 * frames scaled into the frame rectangle, then advances to the next frame.
 */
package com.selvivia.android.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.selvivia.android.camera.filter.FilterBlendManager;

public class NoisyBackgroundImageStrip {


    private Bitmap[] noiseB;
    private Bitmap bmp;

    private Rect mFrameRect;

    private int width, height;

    private int currentFrame = 0;

    @SuppressWarnings("unused")
    public void setImage(Bitmap image) {
        bmp = image;
    }

    public void setNoiseBitmaps(Bitmap[] nB) {
        noiseB = nB;
    }

    public void clear() {
        bmp = null;
    }

    private void update(){
        // Cycles 0, 1, 2, 3, 0, so noiseB must hold at least four bitmaps.
        currentFrame = ++currentFrame % 4;
    }

    public void onDraw(Canvas canvas) {
        if (canvas == null) return;
        canvas.drawColor(Color.BLACK);
        if (noiseB != null) {
            // Before setSize (mFrameRect null) the noise fills the canvas bounds.
            Rect dst = mFrameRect != null ? mFrameRect : new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            // A null source rect scales the whole noise bitmap into dst.
            canvas.drawBitmap(noiseB[currentFrame], null, dst, FilterBlendManager.getBackgroundNoisePaint());
        }
        // The frame advances once per draw, so the noise changes only when the host view redraws.
        update();
    }

    public void setSize(int w, int h) {
        mFrameRect = new Rect(0, 0, w, h);
    }
}
