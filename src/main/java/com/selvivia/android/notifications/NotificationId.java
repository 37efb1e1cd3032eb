/*
 * Gives out ids 1, 2, 3 and on across threads without locking; the count restarts with each
 * process.
 */
package com.selvivia.android.notifications;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationId {
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int getID() {
        return counter.incrementAndGet();
    }

}
