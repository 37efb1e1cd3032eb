/*
 * Lets a pull start only when neither the content nor any visible view inside it can scroll toward
 * its top; the frame and header arguments are not consulted.
 */
package com.selvivia.android.ui.refresh;

import android.view.View;
import android.view.ViewGroup;

/**
 * The usual answer to {@link PtrHandler#checkCanDoRefresh}: a pull may start only while the
 * content is scrolled to its top.
 */
public final class PtrDefaultHandler {

    private PtrDefaultHandler() {
    }

    public static boolean checkContentCanBePulledDown(CustomPtrFrameLayout frame, View content, View header) {
        return !canScrollUp(content);
    }

    /**
     * Whether the view, or a visible view inside it, is scrolled away from its top.
     */
    private static boolean canScrollUp(View view) {
        // Direction -1 asks whether the view can still scroll up. A frame holding a visible list
        // scrolled down returns true through the recursion, so no pull starts.
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && canScrollUp(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
