/*
 * Callback told that a subscription is ready, given its id, its result and its WeakSubscriber.
 */
package com.selvivia.android.utils.references;

public interface SubscriptionListener<T> {

    public void OnSubscriptionReady(String id, T result, WeakSubscriber<T> subscription);
}
