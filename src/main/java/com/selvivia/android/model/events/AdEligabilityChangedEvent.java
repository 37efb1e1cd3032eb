package com.selvivia.android.model.events;

/**
 * Marker posted when the conditions for showing ads changed.
 */
public class AdEligabilityChangedEvent {
}
