/*
 * Lets a caller block until a request finishes. The same object is given to the request as both
 * success and error listener, and get waits on the object's monitor until one listener stores a
 * value and calls notifyAll. Every field is read and written under that lock, so values set on the
 * delivering thread are seen by the waiting thread.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is both listeners of a request, so a worker thread can block until the result
 * comes. The result is delivered on the main thread: never call get() there. A failed request
 * makes get() throw an ExecutionException whose cause is the VolleyError.
 *
 * @param <T> The type of the result
 */
public class RequestFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {
    /**
     * Kept apart from result so that a null success still counts as done.
     */
    private boolean resultReceived;
    private T result;
    private VolleyError exception;

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<E>();
    }

    private RequestFuture() {
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Not tied to its request, so it cannot cancel it.
        return false;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            // A null timeout means waiting without a limit, so TimeoutException cannot occur here,
            // and an AssertionError marks that case.
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // For example, get(2, SECONDS) waits at most 2000 ms.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T doGet(Long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (timeoutMs == null) {
            // Loops because wait can return without a notify.
            while (!isDone()) {
                wait();
            }
        } else {
            // The time left is worked out again after every wake-up, so early wake-ups do not
            // stretch the total wait. Once it reaches zero, the call fails.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!isDone()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                wait(left);
            }
        }
        // If both listeners were called, the error wins over the result.
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return resultReceived || exception != null;
    }

    @Override
    public synchronized void onResponse(T response) {
        resultReceived = true;
        result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        exception = error;
        notifyAll();
    }
}
