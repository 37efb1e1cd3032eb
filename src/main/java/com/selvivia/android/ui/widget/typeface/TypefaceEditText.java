/*
 * Same pattern as TypefaceButton, for an EditText: after the superclass constructor reads the
 * layout, applyTypeface swaps in TypefaceManager's default font.
 */
package com.selvivia.android.ui.widget.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selvivia.android.utils.TypefaceManager;

/**
 * EditText in the app's font.
 */
public class TypefaceEditText extends EditText {

    public TypefaceEditText(Context context) {
        super(context);
        applyTypeface();
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    /**
     * The app's font, keeping the style (bold, italic) the layout asked for.
     */
    private void applyTypeface() {
        // The style comes from the typeface the superclass constructor set, or is 0, normal, when
        // there is none.
        setTypeface(TypefaceManager.getInstance(getContext()).getDefaultTypeface(),
                getTypeface() == null ? 0 : getTypeface().getStyle());
    }
}
