/*
 * After the superclass constructor runs, applyTypeface swaps in TypefaceManager's default font
 * with the layout's style. The two scale methods then multiply whatever text size is current,
 * through scaleTextSize.
 */
package com.selvivia.android.ui.widget.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.selvivia.android.utils.TypefaceManager;

/**
 * TextView in the app's font, which can be enlarged for labels that read small in it.
 */
public class TypefaceTextView extends TextView {

    /** Growth of setFontScale, for body labels. */
    private static final float FONT_SCALE = 1.15f;
    /** Growth of setFontExtraScale, for the small tags drawn over images. */
    private static final float FONT_EXTRA_SCALE = 1.3f;

    public TypefaceTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    private void applyTypeface() {
        // The style carries over from the layout's typeface, or is 0, normal, when none was set.
        setTypeface(TypefaceManager.getInstance(getContext()).getDefaultTypeface(),
                getTypeface() == null ? 0 : getTypeface().getStyle());
    }

    /**
     * Enlarges the current text size once; call it once per view.
     */
    public void setFontScale() {
        scaleTextSize(FONT_SCALE);
    }

    /**
     * Enlarges the current text size more than setFontScale; call it once per view.
     */
    public void setFontExtraScale() {
        scaleTextSize(FONT_EXTRA_SCALE);
    }

    private void scaleTextSize(float factor) {
        // getTextSize returns pixels, so the unit must be PX. 20 px becomes 23 px with FONT_SCALE
        // or 26 px with FONT_EXTRA_SCALE, and each further call compounds, so 23 px grows to 26.45
        // px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * factor);
    }
}
