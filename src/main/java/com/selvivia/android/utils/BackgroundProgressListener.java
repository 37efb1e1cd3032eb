/*
 * Declares a single callback through which work reports an int progress value.
 */
package com.selvivia.android.utils;

/**
 * Callback used to report progress to the caller.
 *
 */
public interface BackgroundProgressListener {

    public void onProgressUpdated(int progress);

}
