/*
 * Integer codes telling likes apart from views.
 */
package com.selvivia.android.ui;

public class PhotoLikesActivityType {
    public static final int TYPE_LIKE = 0;
    public static final int TYPE_VIEW = 1;
}
