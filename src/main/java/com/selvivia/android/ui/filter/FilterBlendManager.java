/*
 * Builds the Paint objects used to blend filter watermarks and noise over a filtered image. A
 * filter asset's file name picks the blend: the text after its last dash and before its last dot
 * is matched, ignoring case, against overlay, multiply and screen. Anything else, or a null name,
 * gets a plain paint. Each call returns a new Paint.
 */
package com.selvivia.android.ui.filter;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;

public class FilterBlendManager {

    public static Paint getPaintForFilterAsset(String filterAssetName) {
        return filterAssetName == null ? getDefaultPaint() : getPaintForBlendType(getBlendName(filterAssetName));
    }

    /**
     * Examples: "rose-overlay.png" gives "overlay", while "rose-overlay" (no dot after the dash),
     * "rose-" (dash last) and "rose.png" (no dash) all give "default". The dot is searched for
     * only after the last dash.
     */
    private static String getBlendName(String filterAssetName) {
        int dashPosition = filterAssetName.lastIndexOf("-");
        String blendName = "default";
        if (!(dashPosition == -1 || dashPosition >= (filterAssetName.length() - 1))) {
            blendName = filterAssetName.substring(dashPosition + 1);
            int dotPosition = blendName.lastIndexOf(".");
            if (dotPosition == -1) {
                blendName = "default";
            } else {
                blendName = blendName.substring(0, dotPosition);
            }
        }
        return blendName;
    }

    private static Paint getPaintForBlendType(String blendTypeName) {
        if (blendTypeName.equalsIgnoreCase("overlay")) {
            return getOverlayPaint();
        } else if (blendTypeName.equalsIgnoreCase("multiply")) {
            return getMultiplyPaint();
        } else if (blendTypeName.equalsIgnoreCase("screen")) {
            return getScreenPaint();
        } else {
            return getDefaultPaint();
        }
    }

    public static Paint getOverlayPaint() {
        Paint overlayPaint = new Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        return overlayPaint;
    }

    public static Paint getMultiplyPaint() {
        Paint overlayPaint = new Paint();
        // The asset is laid over opaque white before it multiplies, so its clear parts multiply
        // by white and leave the picture as it is.
        overlayPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.DST_OVER));
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return overlayPaint;
    }

    public static Paint getScreenPaint() {
        Paint overlayPaint = new Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        return overlayPaint;
    }

    /**
     * OVERLAY blend at alpha 51 of 255, so the noise is applied at 20% strength.
     */
    public static Paint getNoisePaint() {
        Paint overlayPaint = new Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        overlayPaint.setAlpha(51);
        return overlayPaint;
    }

    /**
     * A plain Paint draws with normal source-over compositing.
     */
    public static Paint getDefaultPaint() {
        return new Paint();
    }
}
