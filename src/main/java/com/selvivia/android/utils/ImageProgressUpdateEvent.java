package com.selvivia.android.utils;

/**
 * an eventbus event carrying image download progress
 */
public class ImageProgressUpdateEvent {

    public int percentageComplete;
    public String mUrl;
}
