package com.selvivia.android.model.events;

/**
 * Marker posted when a banner ad has loaded and can be shown.
 */
public class BannerAdLoadedEvent {
}
