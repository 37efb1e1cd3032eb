/*
 * Brands a photo strip of five equal-height frames stacked vertically: the input is copied into a
 * mutable ARGB_8888 bitmap, then every frame gets a vertical colour gradient, a follow message
 * above its middle, the upper-cased username below it, and a logo near its bottom. The private
 * helpers share one canvas and the frame size computed by createBrandedProfileImageStrip, and run
 * in that order so the text and logo sit on top of the gradient.
 */
package com.selvivia.android.sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.selvivia.android.R;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.TypefaceManager;

public class ProfileShareUtil {
    private final static int TEXT_SPACING = 20;


    /**
     * Frame height uses integer division, so a 1003-pixel-tall strip gives 200-pixel frames and
     * its last 3 rows get no branding. The input bitmap is only read; the result is a new bitmap.
     */
    public static Bitmap createBrandedProfileImageStrip(Bitmap unbrandedImageStrip, Context context) {
        Typeface typeFace = TypefaceManager.getInstance(context).createDefaultTypeface();
        // We need to create a mutable copy of our photo

        // Copy our bitmap using an ARGB_8888 Config so we can add some more colors fo our Canvas
        Bitmap brandedBitmap = unbrandedImageStrip.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(brandedBitmap);
        int frameWidth = brandedBitmap.getWidth();
        int frameHeight = brandedBitmap.getHeight() / 5;

        drawTransparencyGradient(canvas, context, frameWidth, frameHeight);
        drawFollowMessage(context, canvas, frameWidth, frameHeight, typeFace);
        drawUsernameMessage(context, canvas, frameWidth, frameHeight, typeFace);
        drawIcon(context, canvas, frameWidth, frameHeight);

        return brandedBitmap;
    }

    /**
     * Each frame gets its own gradient, from the transparency_end colour at its top to
     * transparency_start at its bottom, so the shading restarts in every frame instead of spanning
     * the whole strip.
     */
    private static void drawTransparencyGradient(Canvas canvas, Context context, int frameWidth, int frameHeight) {
        Paint paint = new Paint();
        paint.setDither(true);
        for (int i = 0; i < 5; i++){
            LinearGradient gradient = new LinearGradient(0, frameHeight * i, 0, frameHeight * (i + 1),
                    context.getResources().getColor(R.color.profile_share_transparency_end),
                    context.getResources().getColor(R.color.profile_share_transparency_start),
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawRect(0, frameHeight * i, canvas.getWidth(), frameHeight * (i +1), paint);
        }
    }

    /**
     * Centres the measured text and puts its baseline 10 pixels plus the text height above each
     * frame's middle: with frameHeight 200 and text height 15, y is 200*i - 100 - 25, so 75 in
     * frame one and 275 in frame two.
     */
    private static void drawFollowMessage(Context context, Canvas canvas, int frameWidth, int frameHeight, Typeface defaultTypeface) {
        Paint bounds = getFollowMessageTextPaint(context, defaultTypeface, frameWidth);
        String followMessage = context.getString(R.string.follow_me);
        Rect followTextBounds = new Rect();
        bounds.getTextBounds(followMessage, 0, followMessage.length(), followTextBounds);
        float followMessageRenderWidth = followTextBounds.width();
        float followMessageRenderHeight = followTextBounds.height();
        for (int i = 1; i < 6; i++) {
            canvas.drawText(followMessage,
                    frameWidth / 2 - followMessageRenderWidth / 2,
                    frameHeight * i - frameHeight / 2 - (10.0f + followMessageRenderHeight),
                    bounds);
        }

    }

    /**
     * Same layout as the follow message, but the baseline sits 10 pixels plus the text height
     * below each frame's middle. getUserName must not return null, or toUpperCase throws a
     * NullPointerException.
     */
    private static void drawUsernameMessage(Context context, Canvas canvas, int frameWidth, int frameHeight, Typeface defaultTypeface) {
        Paint bounds = getUsernameTextPaint(context, defaultTypeface, frameWidth);
        String username = SharedPrefsManager.getInstance(context).getUserName();
        String usernameText = "@" + username.toUpperCase();
        Rect followTextBounds = new Rect();
        bounds.getTextBounds(usernameText, 0, usernameText.length(), followTextBounds);
        float usernameRenderWidth = followTextBounds.width();
        float usernameRenderHeight = followTextBounds.height();
        for (int i = 1; i < 6; i++) {
            canvas.drawText(usernameText,
                    frameWidth / 2 - usernameRenderWidth / 2,
                    frameHeight * i - frameHeight / 2 + (10.0f + usernameRenderHeight),
                    bounds);
        }

    }

    /**
     * Text size scales with the bitmap width the callers pass in: 0.03125 is 1/32, so a
     * 640-pixel-wide strip gets 20-pixel text.
     */
    private static Paint getFollowMessageTextPaint(Context context, Typeface typeface, float screenWidth) {
        float textSize = screenWidth * .03125f;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.hyper_green));
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setFilterBitmap(true);

        return textPaint;
    }

    private static Paint getUsernameTextPaint(Context context, Typeface typeface, float screenWidth ) {
        // About 19/240 of the width: a 720-pixel-wide strip gets text of about 57 pixels.
        float textSize = screenWidth * .079166666f ;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setFilterBitmap(true);

        return textPaint;
    }

    /**
     * The null source rect scales the whole logo into a fixed 60x45 box, centred horizontally,
     * whose bottom sits 10% of frameHeight above each frame's end: with frameHeight 200, hOffset
     * is 65, so the box spans 135 to 180.
     */
    private static void drawIcon(Context context, Canvas canvas, int frameWidth, int frameHeight) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.profile_card_logo);

        Rect destinationRect = new Rect();
        destinationRect.set(0,0, 60, 45);
        float hOffset = 45 + .10f * frameHeight;
        destinationRect.offset(frameWidth / 2 - 30, (int)(frameHeight - hOffset));

        for (int i = 0; i < 5; i++) {
            canvas.drawBitmap(icon, null, destinationRect, null);
            // Moving the rect down one frame height repeats the same placement in the next frame.
            destinationRect.offset(0, frameHeight);
        }
    }
}
