/*
 * Moves each request from add, through a PriorityBlockingQueue ordered by Request.compareTo, to a
 * Dispatcher thread. The cache thread answers from the Cache or forwards the request to the
 * network queue, and the network threads call Network. Every outcome goes through the
 * ResponseDelivery, whose deliver calls the listener on the main thread and then Request.finish,
 * which removes the request from currentRequests. Nothing is served until start runs.
 */
package com.selvivia.android.volley;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue of requests served by one cache thread and a pool of network threads. GET requests that
 * may be cached look in the cache first; everything else goes straight to the network. Results
 * and errors are delivered on the main thread.
 */
public class RequestQueue {

    /** Picks requests for {@link #cancelAll(RequestFilter)}. */
    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    /**
     * Guarded by its own monitor, since add and cancelAll run on callers' threads and finish runs
     * on the main thread.
     */
    private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();
    private final PriorityBlockingQueue<Request<?>> cacheQueue = new PriorityBlockingQueue<Request<?>>();
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<Request<?>>();

    private final Cache cache;
    private final Network network;
    private final ResponseDelivery delivery;
    private final Dispatcher[] networkDispatchers;
    private Dispatcher cacheDispatcher;

    public RequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
        this.cache = cache;
        this.network = network;
        this.networkDispatchers = new Dispatcher[threadPoolSize];
        this.delivery = delivery;
    }

    public RequestQueue(Cache cache, Network network, int threadPoolSize) {
        // Binding the Handler to the main Looper is what puts every listener call on the main
        // thread.
        this(cache, network, threadPoolSize, new MainThreadDelivery(new Handler(Looper.getMainLooper())));
    }

    public RequestQueue(Cache cache, Network network) {
        this(cache, network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    /** Starts the cache thread and the network threads, stopping any that run already. */
    public void start() {
        // Stopping first means calling start twice leaves no old threads running beside the new
        // ones.
        stop();
        cacheDispatcher = new Dispatcher(true);
        cacheDispatcher.start();
        for (int i = 0; i < networkDispatchers.length; i++) {
            networkDispatchers[i] = new Dispatcher(false);
            networkDispatchers[i].start();
        }
    }

    /** Stops the threads; requests still queued stay queued until the next start. */
    public void stop() {
        if (cacheDispatcher != null) {
            // quit sets the flag and interrupts, so a thread blocked in take wakes, sees the flag
            // and leaves its loop.
            cacheDispatcher.quit();
            cacheDispatcher = null;
        }
        for (int i = 0; i < networkDispatchers.length; i++) {
            if (networkDispatchers[i] != null) {
                networkDispatchers[i].quit();
                networkDispatchers[i] = null;
            }
        }
    }

    public int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

    public Cache getCache() {
        return cache;
    }

    /** Queues a request and returns it. */
    public <T> Request<T> add(Request<T> request) {
        request.setRequestQueue(this);
        synchronized (currentRequests) {
            // Registered before queueing, so cancelAll reaches it even before a dispatcher picks
            // it up.
            currentRequests.add(request);
        }
        // The sequence must be set before the request enters a priority queue, whose ordering
        // calls compareTo and reads it.
        request.setSequence(getSequenceNumber());
        // shouldCache is always true, so the method alone decides: GET goes to the cache queue and
        // everything else to the network queue.
        if (request.shouldCache() && request.getMethod() == Request.Method.GET) {
            cacheQueue.add(request);
        } else {
            networkQueue.add(request);
        }
        return request;
    }

    /** Cancels every queued or running request the filter accepts. */
    public void cancelAll(RequestFilter filter) {
        synchronized (currentRequests) {
            // Cancelling only sets the flag; the dispatchers and deliver see it later and finish
            // the request without calling its listeners.
            for (Request<?> request : currentRequests) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }

    /** Cancels every queued or running request that has the given tag. */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Tags are compared by identity, so an equal but distinct object does not match.
                return request.getTag() == tag;
            }
        });
    }

    <T> void finish(Request<T> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    /** Serves cached answers when fresh enough and performs everything else over the network. */
    private void dispatchFromCache(Request<?> request) {
        if (request.isCanceled()) {
            request.finish();
            return;
        }
        Cache.Entry entry = cache.get(request.getCacheKey());
        // A missing or expired entry is kept on the request, so BasicNetwork can send conditional
        // headers and reuse the cached body on a 304.
        if (entry == null || entry.isExpired()) {
            request.setCacheEntry(entry);
            networkQueue.add(request);
            return;
        }
        Response<?> response = request.parseNetworkResponse(
                new NetworkResponse(entry.data, entry.responseHeaders));
        if (!entry.refreshNeeded()) {
            // Not intermediate, so deliver finishes the request after the listener runs.
            delivery.postResponse(request, response);
            return;
        }
        // Soft-expired: deliver what the cache has, then ask the server again.
        request.setCacheEntry(entry);
        // Intermediate keeps deliver from finishing the request. The runnable puts the request
        // back on the network queue only after the cached answer has reached the listener.
        response.intermediate = true;
        final Request<?> refresh = request;
        delivery.postResponse(request, response, new Runnable() {
            @Override
            public void run() {
                networkQueue.add(refresh);
            }
        });
    }

    private void dispatchToNetwork(Request<?> request) {
        if (request.isCanceled()) {
            request.finish();
            return;
        }
        try {
            NetworkResponse networkResponse = network.performRequest(request);
            // A 304 for a request never delivered, such as one with a hard-expired entry, falls
            // through and is parsed from the cached body that BasicNetwork returned.
            if (networkResponse.notModified && request.hasHadResponseDelivered()) {
                // The cached answer delivered before is still good.
                request.finish();
                return;
            }
            Response<?> response = request.parseNetworkResponse(networkResponse);
            // Only GET answers whose parser produced a cache entry are stored, under the same key
            // the cache thread reads.
            if (request.shouldCache() && request.getMethod() == Request.Method.GET
                    && response.cacheEntry != null) {
                cache.put(request.getCacheKey(), response.cacheEntry);
            }
            request.markDelivered();
            delivery.postResponse(request, response);
        } catch (VolleyError error) {
            // Errors thrown by the network, including retries run out, pass through
            // parseNetworkError first; any other exception is wrapped as a plain VolleyError.
            delivery.postError(request, request.parseNetworkError(error));
        } catch (Exception e) {
            delivery.postError(request, new VolleyError(e));
        }
    }

    /** One worker thread, either the cache thread or a network thread. */
    private class Dispatcher extends Thread {
        private final boolean forCache;
        private volatile boolean quit;

        Dispatcher(boolean forCache) {
            super(forCache ? "volley-cache" : "volley-network");
            this.forCache = forCache;
        }

        void quit() {
            quit = true;
            interrupt();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (forCache) {
                // Runs here, off the main thread, so the cache's disk scan happens before this
                // thread's first lookup.
                cache.initialize();
            }
            BlockingQueue<Request<?>> queue = forCache ? cacheQueue : networkQueue;
            while (!quit) {
                Request<?> request;
                try {
                    request = queue.take();
                } catch (InterruptedException e) {
                    // Loops back to test quit; when the interrupt came from quit, the loop ends
                    // without taking a request.
                    continue;
                }
                try {
                    if (forCache) {
                        dispatchFromCache(request);
                    } else {
                        dispatchToNetwork(request);
                    }
                } catch (Exception e) {
                    // Catching here keeps one failing request from ending the thread, and the
                    // request still gets an error delivery.
                    delivery.postError(request, new VolleyError(e));
                }
            }
        }
    }

    /** Posts results and errors to a Handler, normally the main thread's. */
    private static class MainThreadDelivery implements ResponseDelivery {
        private final Handler handler;

        MainThreadDelivery(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void postResponse(Request<?> request, Response<?> response) {
            postResponse(request, response, null);
        }

        @Override
        public void postResponse(final Request<?> request, final Response<?> response,
                                 final Runnable runnable) {
            // Marked on the calling worker thread before the post, so dispatchToNetwork sees the
            // mark even before the main thread runs the delivery.
            request.markDelivered();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(request, response, runnable);
                }
            });
        }

        @Override
        public void postError(Request<?> request, VolleyError error) {
            // Wrapping the error in a Response lets one deliver path handle both outcomes, split
            // by isSuccess.
            postResponse(request, Response.error(error), null);
        }

        @SuppressWarnings("unchecked")
        private static <T> void deliver(Request<T> request, Response<?> response, Runnable then) {
            if (request.isCanceled()) {
                // A cancelled request is finished without calling either listener, and its
                // follow-up runnable is skipped, so no refresh is queued.
                request.finish();
                return;
            }
            if (response.isSuccess()) {
                // The cast holds because every successful response here comes from this request's
                // own parseNetworkResponse.
                request.deliverResponse((T) response.result);
            } else {
                request.deliverError(response.error);
            }
            if (!response.intermediate) {
                request.finish();
            }
            if (then != null) {
                then.run();
            }
        }
    }
}
