/*
 * Filled and posted on EventBus by PushNotificationReceiver when a push arrives while
 * App.isAnyActivityVisible() is true.
 */
package com.selvivia.android.notifications;

public class PushNotificationEvent {

    public String message;
    public String type;
    public long userID;
    public String slug;
    public boolean comment;
}
