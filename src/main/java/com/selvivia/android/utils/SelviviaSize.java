/*
 * Mutable pair holding an int width and an int height.
 */
package com.selvivia.android.utils;

public class SelviviaSize {

    public int width;
    public int height;

    public SelviviaSize(int w, int h) {

        this.width = w;
        this.height = h;
    }
}
