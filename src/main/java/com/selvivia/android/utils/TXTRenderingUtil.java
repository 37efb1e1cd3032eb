/*
 * Lays out and draws typed text for the text tool. Text arrives as lines of entries, and wrapLines
 * joins and breaks them to fit the width between the side margins. drawFrame then shrinks the size
 * one pixel at a time until the wrapped block fits between the vertical margins, and draws it.
 * Both renderText overloads only pick the frame's top and height before sharing drawFrame, and the
 * measuring helpers wrap the same way, so callers can size things as drawing will. Party mode is a
 * static flag shared by all callers and read both when a paint is created and at draw time.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the text tool's lines onto a frame, or onto one frame of a five-frame strip, in upper
 * case, left-aligned inside the side margins and centred between the vertical margins, with an
 * optional blinking cursor after the last character. Text is a list of lines, each a list of
 * entries (usually single characters); a blank entry marks a word boundary.
 */
public class TXTRenderingUtil {

    /**
     * Fraction of the frame width left empty on each side, and the text starts at the left margin.
     * Example: a 1000-pixel frame leaves 80 pixels on each side and 840 for text.
     */
    public static final float SIDE_MARGIN_PERCENTAGE = 0.08f;
    /**
     * Fraction of the frame height kept free above and below, used when deciding whether the block
     * must shrink.
     */
    public static final float VERTICAL_MARGIN_PERCENTAGE = 0.1f;

    private static final int FRAMES_PER_STRIP = 5;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int PUBLIC_CURSOR_COLOR = 0xFF1FD37A; // green
    private static final int PRIVATE_CURSOR_COLOR = 0xFF9B4DFF; // purple
    private static final int SHADOW_COLOR = 0x99000000;
    // Starting text size as a fraction of the frame height: photo overlays keep it smaller so
    // the photo stays visible, party text posts stand alone and start bigger.
    private static final float TEXT_SIZE_RATIO = 0.1f;
    private static final float PARTY_TEXT_SIZE_RATIO = 0.14f;
    /**
     * Cursor width as a fraction of the text size, never below two pixels.
     */
    private static final float CURSOR_WIDTH_RATIO = 0.1f;

    /**
     * volatile, so a change made on one thread is seen by drawing on another.
     */
    private static volatile boolean sPartyMode = false;

    /**
     * Party text posts are drawn on a plain background, so while party mode is on the text is
     * bigger and has no shadow.
     */
    public static void setPartyMode() {
        sPartyMode = true;
    }

    public static void endPartyMode() {
        sPartyMode = false;
    }

    /**
     * A text paint of the default size, for callers that set the size themselves.
     */
    public static TextPaint createTextPaint(Context context) {
        // Bold default typeface and left alignment match the x position that drawFrame passes to
        // drawText.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT_COLOR);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * A text paint whose starting size follows the height of the frame it is drawn on.
     */
    public static TextPaint createTextPaint(Context context, int height) {
        TextPaint paint = createTextPaint(context);
        // Example: a 1000-pixel frame starts at 100 pixels, or 140 in party mode. The floor of 1
        // stops a zero height from giving a zero size.
        float ratio = sPartyMode ? PARTY_TEXT_SIZE_RATIO : TEXT_SIZE_RATIO;
        paint.setTextSize(Math.max(height * ratio, 1f));
        return paint;
    }

    public static TextPaint createCursorPaint(Context context, boolean isPrivate) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Fill style makes the drawRect in drawFrame a solid bar, and private posts get the second
        // colour.
        paint.setColor(isPrivate ? PRIVATE_CURSOR_COLOR : PUBLIC_CURSOR_COLOR);
        return paint;
    }

    /**
     * Renders the text onto a single frame that fills the canvas area of the given size.
     */
    public static void renderText(List<List<String>> text, int height, int width, Canvas canvas, Paint textPaint,
                                  Paint cursorPaint, boolean showCursor, boolean drawShadow) {
        drawFrame(text, 0, height, width, canvas, textPaint, cursorPaint, showCursor, drawShadow);
    }

    /**
     * Renders the text onto frame number frame of a strip of five frames stacked vertically;
     * height is the height of the whole strip.
     */
    public static void renderText(List<List<String>> text, int height, int width, Canvas canvas, Paint textPaint,
                                  Paint cursorPaint, boolean showCursor, int frame, boolean drawShadow) {
        // Integer division. Example: a 1003-pixel strip gives 200-pixel frames, with frame 2
        // starting at 400, and the 3 leftover pixels below the last frame are never drawn on.
        int frameHeight = height / FRAMES_PER_STRIP;
        drawFrame(text, frame * frameHeight, frameHeight, width, canvas, textPaint, cursorPaint, showCursor,
                drawShadow);
    }

    /**
     * The entries of one line joined together, as typed.
     */
    public static String getString(List<String> line) {
        StringBuilder sb = new StringBuilder();
        if (line != null) {
            for (String entry : line) {
                // Entries are joined without separators, so the blank entries supply the spaces.
                sb.append(entry);
            }
        }
        return sb.toString();
    }

    /**
     * The text as one caption: each line trimmed, empty lines dropped, lines joined by a space.
     * Empty when nothing but blanks was typed.
     */
    public static String flattenText(List<List<String>> text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (List<String> line : text) {
                // Trimming removes blank entries at the ends of the line, so a line of nothing but
                // blanks counts as empty.
                String s = getString(line).trim();
                if (s.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Height of the lines as given, empty lines included, at the paint's current size.
     */
    public static int getTextHeight(List<List<String>> text, Paint paint) {
        if (text == null) {
            return 0;
        }
        // Rounded up to whole pixels. Example: 3 lines at a font spacing of 11.7 give ceil(35.1) =
        // 36.
        return (int) Math.ceil(text.size() * paint.getFontSpacing());
    }

    /**
     * Width of the widest line in upper case. With a frameWidth above 0 the lines are first
     * wrapped as renderText wraps them for a frame that wide; with 0 they are measured as given.
     */
    public static float getLongestWidth(List<List<String>> text, int frameWidth, Paint paint) {
        if (text == null) {
            return 0;
        }
        List<String> lines;
        if (frameWidth > 0) {
            // The same available width that drawFrame uses: frame width less both side margins.
            // Example: 500 gives 500 - 80 = 420.
            lines = wrapLines(text, paint, frameWidth - 2 * frameWidth * SIDE_MARGIN_PERCENTAGE);
        } else {
            lines = new ArrayList<String>();
            for (List<String> line : text) {
                lines.add(getString(line));
            }
        }
        float longest = 0;
        for (String line : lines) {
            // measure upper-cases each line, so widths match what is drawn.
            longest = Math.max(longest, measure(line, paint));
        }
        return longest;
    }

    private static void drawFrame(List<List<String>> text, int top, int frameHeight, int width, Canvas canvas,
                                  Paint textPaint, Paint cursorPaint, boolean showCursor, boolean drawShadow) {
        // With nothing to draw or no room, the method returns without touching the canvas.
        if (text == null || canvas == null || frameHeight <= 0 || width <= 0) {
            return;
        }
        // Drawn with a copy so the caller's paint keeps its size and gets no shadow.
        TextPaint paint = new TextPaint(textPaint);
        float left = width * SIDE_MARGIN_PERCENTAGE;
        float availableWidth = width - 2 * left;
        // Example: a 200-pixel frame keeps 20 pixels free at top and bottom, leaving 160.
        float availableHeight = frameHeight - 2 * (frameHeight * VERTICAL_MARGIN_PERCENTAGE);

        // Lines wider than the frame are wrapped; if that makes the block too tall, shrink it.
        List<String> lines = wrapLines(text, paint, availableWidth);
        // Empty text still yields one line, so the cursor below always has a last line to sit on.
        if (lines.isEmpty()) {
            lines.add("");
        }
        // Each pass lowers the size by one pixel and wraps again, since a smaller size fits more
        // per line. It stops at size 1 even if the block still overflows. Example: 4 lines at a
        // spacing of 48 need 192 pixels, more than 160, so the size keeps dropping until the
        // wrapped lines fit.
        while (lines.size() * paint.getFontSpacing() > availableHeight && paint.getTextSize() > 1) {
            paint.setTextSize(Math.max(paint.getTextSize() - 1, 1));
            lines = wrapLines(text, paint, availableWidth);
            if (lines.isEmpty()) {
                lines.add("");
            }
        }

        // The shadow is added only after shrinking, so it follows the final size: its blur is 6%
        // of the size (at least 1) and its downward offset 3%.
        if (drawShadow && !sPartyMode) {
            float size = paint.getTextSize();
            paint.setShadowLayer(Math.max(size * 0.06f, 1f), 0, size * 0.03f, SHADOW_COLOR);
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = paint.getFontSpacing();
        // The block is centred in the whole frame height. The margins only limit shrinking.
        float blockTop = top + (frameHeight - lines.size() * lineHeight) / 2f;

        canvas.save();
        // Clipping to this frame stops a block that still overflows at size 1 from spilling into
        // the neighbouring frames of a strip. save and restore remove the clip again for the
        // caller.
        canvas.clipRect(0, top, width, top + frameHeight);
        // ascent is negative, so subtracting it puts the first baseline one ascent below the block
        // top.
        float baseline = blockTop - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line.toUpperCase(), left, baseline, paint);
            baseline += lineHeight;
        }

        if (showCursor && cursorPaint != null) {
            // The cursor follows the last wrapped line and spans from its ascent to its descent. A
            // trailing blank on that line moves the cursor right of the last letter.
            String lastLine = lines.get(lines.size() - 1);
            float lastBaseline = baseline - lineHeight;
            float cursorLeft = left + measure(lastLine, paint);
            float cursorWidth = Math.max(paint.getTextSize() * CURSOR_WIDTH_RATIO, 2f);
            canvas.drawRect(cursorLeft, lastBaseline + fm.ascent, cursorLeft + cursorWidth,
                    lastBaseline + fm.descent, cursorPaint);
        }
        canvas.restore();
    }

    /**
     * Splits each line so none is wider than maxWidth, after its last blank entry where there is
     * one, otherwise before the entry that does not fit. A line that is empty stays one empty line.
     */
    private static List<String> wrapLines(List<List<String>> text, Paint paint, float maxWidth) {
        List<String> result = new ArrayList<String>();
        for (List<String> line : text) {
            List<String> current = new ArrayList<String>();
            for (String entry : line) {
                current.add(entry);
                // Loops because the entries left after a break may still be too wide. The size
                // test leaves a single entry wider than the limit alone on its own line instead of
                // splitting it.
                while (current.size() > 1 && measure(getString(current), paint) > maxWidth) {
                    // Without a blank, the break falls before the newest entry, the one that
                    // pushed the line over the limit.
                    int breakAt = current.size() - 1;
                    // The search runs back from the second-to-last entry and stops above index 0,
                    // so a leading blank is never a break point. Example: for H, I, blank, Y, O, U
                    // where U overflows, the blank at 2 gives breakAt 3, emitting "HI " and
                    // keeping Y, O, U.
                    for (int i = current.size() - 2; i > 0; i--) {
                        if (current.get(i).trim().isEmpty()) {
                            breakAt = i + 1;
                            break;
                        }
                    }
                    result.add(getString(current.subList(0, breakAt)));
                    // Copied into a new list because subList is a view backed by the old list.
                    current = new ArrayList<String>(current.subList(breakAt, current.size()));
                    // A wrapped line does not start with a blank.
                    while (!current.isEmpty() && current.get(0).trim().isEmpty()) {
                        current.remove(0);
                    }
                }
            }
            // The remainder, possibly empty, always closes the source line, so every source line
            // yields at least one output line.
            result.add(getString(current));
        }
        return result;
    }

    private static float measure(String line, Paint paint) {
        // Upper-cased because drawFrame draws in upper case, and capitals are wider than lower
        // case.
        return paint.measureText(line.toUpperCase());
    }
}
