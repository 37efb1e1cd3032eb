/*
 * Event type with no fields; only its class carries meaning.
 */
package com.selvivia.android.ui;

public class CancelImageRequestEvent {
}
