// Stand-in for overscroll-decor 1.0.x (me.everything; not served in a form that fits: the only
// served build, io.github.everythingme:overscroll-decor-android:1.1.1, is made for AndroidX and
// does not compile against the support library 28 views here). The bounce effect is not added
// in this build; scroll views keep the platform's own over-scroll behaviour.
package me.everything.android.ui.overscroll;

import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class OverScrollDecoratorHelper {

    private OverScrollDecoratorHelper() {
    }

    /**
     * The library returns the decorator it attaches; this attaches none and returns nothing.
     */
    public static void setUpOverScroll(ScrollView scrollView) {
    }

    public static void setUpOverScroll(HorizontalScrollView scrollView) {
    }
}
