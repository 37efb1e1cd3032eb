/*
 * ToggleButton that applies the default typeface from TypefaceManager when it is built with an
 * attribute set; the context-only constructor leaves the platform typeface in place.
 */
package com.selvivia.android.ui.widget.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.selvivia.android.utils.TypefaceManager;

public class TypefaceToggleButton extends ToggleButton {

    public TypefaceToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttrs(attrs);
    }

    public TypefaceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(attrs);
    }

    public TypefaceToggleButton(Context context) {
        super(context);
    }

    private void applyAttrs(AttributeSet attrs) {
        // Runs after the super constructor, so this typeface replaces whatever the style applied.
        setTypeface(TypefaceManager.getInstance(getContext()).getDefaultTypeface());
    }

}
