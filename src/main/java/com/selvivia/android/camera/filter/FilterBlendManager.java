/*
 * Chooses the Paint used to draw a filter's watermark over a picture. The blend mode comes from
 * the asset name, as the text after the last '-' up to the last '.' after it. It is matched
 * without regard to case against overlay, multiply and screen, and anything else, or a null name,
 * gives a plain Paint. Multiply has two variants, picked by whether the name mentions JPG or JPEG.
 * The other public factories build fixed overlay paints at set opacities; every method returns a
 * new Paint, so a caller may change one without affecting the others.
 */
package com.selvivia.android.camera.filter;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;

public class FilterBlendManager {

    /**
     * A null name returns early because the parsing below would throw on it.
     */
    public static Paint getPaintForFilterAsset(String assetName) {
        if (assetName == null) {
            return getDefaultPaint();
        }
        String blendMode = getBlendName(assetName);
        return getPaintForBlendType(blendMode, assetName);
    }

    private static String getBlendName(final String assetPath) {
        String blendName;
        // For example, "stars-overlay.png" yields "overlay" and "stars-Screen.PNG" yields
        // "Screen", which still matches screen.
        int blendPlusFileNameStartPosition = assetPath.lastIndexOf("-");
        // No dash, as in "stars.png", or a dash as the last character, as in "stars-", falls back
        // to default.
        if (blendPlusFileNameStartPosition == -1 || blendPlusFileNameStartPosition >= assetPath.length() -1) {
            blendName = "default";
        } else {
            String blendPlusFileName = assetPath.substring(blendPlusFileNameStartPosition + 1);
            int blendNameEndPosition = blendPlusFileName.lastIndexOf(".");
            // "stars-overlay" has no extension and so falls back to default; "stars-a.b.png"
            // yields "a.b", which matches no mode.
            if (blendNameEndPosition == -1) {
                blendName = "default";
            } else {
                blendName = blendPlusFileName.substring(0, blendNameEndPosition);
            }
        }
        return blendName;
    }

    private static Paint getPaintForBlendType(final String blendType, final String assetName) {
        Paint paint;
        if (blendType.equalsIgnoreCase("overlay")) {
            paint = getOverlayPaint();
        } else if (blendType.equalsIgnoreCase("multiply")) {
            paint = getMultiplyPaint(assetName);
        } else if (blendType.equalsIgnoreCase("screen")) {
            paint = getScreenPaint();
        } else {
            paint = getDefaultPaint();
        }
        return paint;
    }

    public static Paint getOverlayPaint() {
        Paint partyBlendPaint = new Paint();
        partyBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        return partyBlendPaint;
    }

    public static Paint getMultiplyPaint(final String assetName) {
        // A JPEG has no alpha, so multiply is done as a transfer mode against the destination.
        // Other formats are laid over white first.
        if (assetName.toUpperCase().contains("JPG") || assetName.toUpperCase().contains("JPEG")){
            return getJpegMultiplyPaint();
        } else {
            return getDefaultMultiplyPaint();
        }
    }

    private static Paint getDefaultMultiplyPaint() {
        Paint multiplyBlendPaint = new Paint();
        // The asset is laid over opaque white before it multiplies, so its clear parts multiply
        // by white and leave the picture as it is.
        multiplyBlendPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.DST_OVER));
        multiplyBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return multiplyBlendPaint;
    }

    private static Paint getJpegMultiplyPaint() {
        Paint multiplyBlendPaint = new Paint();
        multiplyBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return multiplyBlendPaint;
    }

    public static Paint getScreenPaint() {
        Paint screenBlendPaint = new Paint();
        screenBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        return screenBlendPaint;
    }

    public static Paint getNoisePaint() {
        Paint noiseBlendPaint = new Paint();
        noiseBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        noiseBlendPaint.setAlpha(51); // 20% opacity
        return noiseBlendPaint;
    }

    public static Paint getPartyPaint() {
        Paint partyBlendPaint = new Paint();
        partyBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        partyBlendPaint.setAlpha(35); // ~14% opacity
        return partyBlendPaint;
    }

    public static Paint getAdNoisePaint() {
        Paint adBlendPaint = new Paint();
        adBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        adBlendPaint.setAlpha(35); // ~14% opacity
        return adBlendPaint;
    }

    public static Paint getBackgroundNoisePaint() {
        Paint backgroundBlendPaint = new Paint();
        backgroundBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        backgroundBlendPaint.setAlpha(95); // ~37% opacity
        return backgroundBlendPaint;
    }

    public static Paint getDefaultPaint() {
        return new Paint();
    }
}
