/*
 * A RecyclerView that builds a gesture detector whenever it is constructed.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;

public class CommentsRecyclerView extends RecyclerView {
    private GestureDetector mGestureDetector;
    public CommentsRecyclerView(Context context) {
        super(context);
        setupGestureDetector(context);
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector(context);
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupGestureDetector(context);
    }

    /**
     * Called by all three constructors so the detector exists whichever way the view is created;
     * the listener overrides nothing, so every callback keeps the SimpleOnGestureListener default.
     */
    private void setupGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

        });
    }

}
