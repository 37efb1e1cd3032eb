/*
 * Carries a message text and whether it reports an error, both set by the constructor.
 */
package com.selvivia.android.notifications;

public class GlobalMessageEvent {
    public String message;
    public boolean isError;

    public GlobalMessageEvent(String m, boolean isError) {
        message = m;
        this.isError = isError;
    }
}
