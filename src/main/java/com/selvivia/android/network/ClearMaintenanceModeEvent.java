/*
 * Fieldless event type; it carries no data, so only its class tells it apart from other events.
 */
package com.selvivia.android.network;

public class ClearMaintenanceModeEvent {

}
