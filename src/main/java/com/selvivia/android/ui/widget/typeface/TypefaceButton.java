/*
 * Each constructor lets Button apply the layout's attributes first. applyTypeface then swaps in
 * TypefaceManager's default font while keeping the layout's style, and useBold can later force
 * bold.
 */
package com.selvivia.android.ui.widget.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selvivia.android.utils.TypefaceManager;

/**
 * Button in the app's font.
 */
public class TypefaceButton extends Button {

    public TypefaceButton(Context context) {
        super(context);
        applyTypeface();
    }

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TypefaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    /**
     * The app's font, keeping the style (bold, italic) the layout asked for.
     */
    private void applyTypeface() {
        // getTypeface still holds what the superclass constructor set from the layout, so its
        // style carries over; with none set, the style is 0, normal.
        setTypeface(TypefaceManager.getInstance(getContext()).getDefaultTypeface(),
                getTypeface() == null ? 0 : getTypeface().getStyle());
    }

    /**
     * Draws the label in the bold style of the app's font.
     */
    public void useBold() {
        // Replaces whatever style was set; no method here turns bold off again.
        setTypeface(TypefaceManager.getInstance(getContext()).getDefaultTypeface(), Typeface.BOLD);
    }
}
