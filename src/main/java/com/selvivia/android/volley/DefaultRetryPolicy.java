/*
 * Tracks one request's attempts. Each failed attempt raises the timeout by the backoff factor and
 * counts a retry. The caller's error is rethrown once the count passes the maximum.
 */
package com.selvivia.android.volley;

/**
 * The retry policy every request starts with: a timeout, a number of retries, and a factor the
 * timeout grows by before each retry.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    /** Counts one more attempt, or rethrows the error once the retries are used up. */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        // The timeout grows even on the call that ends up throwing. With the defaults, 2500 ms
        // becomes 5000 after the first failure (count 1, not over 1, so one more attempt). It
        // becomes 10000 after the second failure, which throws, so there are two attempts in all.
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxRetries) {
            throw error;
        }
    }
}
