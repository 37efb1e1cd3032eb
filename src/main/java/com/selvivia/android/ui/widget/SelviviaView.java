/*
 * A LinearLayout subclass that adds no behaviour; each constructor passes its arguments to the
 * superclass, so the class can be inflated from XML or built in code.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SelviviaView extends LinearLayout {


    public SelviviaView(Context context) {
        super(context);
    }

    public SelviviaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelviviaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
