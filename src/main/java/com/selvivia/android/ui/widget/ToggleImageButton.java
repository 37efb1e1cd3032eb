/*
 * Only passes its three constructors' arguments to ImageButton and adds no state or methods, so in
 * this code it behaves exactly like an ImageButton; any image swapping is left to callers.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button whose on and off states are shown by swapping its image (like on, like off).
 */
public class ToggleImageButton extends ImageButton {

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
