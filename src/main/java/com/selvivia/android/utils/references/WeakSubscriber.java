/*
 * Holds a subscription ID and a weak reference to its listener, so subclasses can reach both
 * without keeping the listener alive.
 */
package com.selvivia.android.utils.references;

import java.lang.ref.WeakReference;

public class WeakSubscriber<T> {

    protected final WeakReference<SubscriptionListener<T>> mListenerRef;
    protected final String mID;

    public WeakSubscriber(String id, SubscriptionListener<T> listener) {
        mID = id;
        mListenerRef = new WeakReference<>(listener);
    }
}
