/*
 * Owns the per-request state: the retry policy, the cancel and delivered flags, the stale cache
 * entry and the queue sequence. RequestQueue sets the queue and the sequence in add. Its worker
 * threads call parseNetworkResponse or parseNetworkError, and the main thread then calls
 * deliverResponse or deliverError. compareTo orders requests inside the queue's priority queues
 * and reads the sequence, so the sequence must be set before a request is queued.
 */
package com.selvivia.android.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request and how to turn its answer into a result of type T. Subclasses give the
 * parsing and the delivery; the queue calls them on its worker threads and on the main thread.
 *
 * @param <T> The type of the parsed result
 */
public abstract class Request<T> implements Comparable<Request<T>> {

    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    /** The HTTP methods a request can use. */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        /**
         * These are the values getMethod returns; getCacheKey prefixes them to the URL for every
         * method but GET.
         */
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    /** The order the queue serves requests in: higher first, then the order they came in. */
    public enum Priority {
        /**
         * compareTo uses the ordinal, so the constants must stay in rising order of urgency.
         */
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;

    /**
     * Boxed so getSequence can tell an unqueued request (null) from a queued one.
     */
    private Integer sequence;
    private RequestQueue requestQueue;
    /**
     * Volatile because cancel may run on any thread while the worker threads and the main thread
     * read the flag.
     */
    private volatile boolean canceled;
    private volatile boolean responseDelivered;
    private RetryPolicy retryPolicy;
    private Cache.Entry cacheEntry;
    private Object tag;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
        // Each request gets its own policy object, since the policy counts attempts and grows its
        // timeout as it goes.
        setRetryPolicy(new DefaultRetryPolicy());
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** GET answers are cached under their URL; other methods never share a GET's entry. */
    public String getCacheKey() {
        // Example: a POST (1) to "/items" is keyed "1:/items", while a GET to "/items" is keyed
        // "/items".
        return method == Method.GET ? url : method + ":" + url;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /** The timeout of the next attempt, in milliseconds. */
    public final int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    /** Every request may be cached; the queue caches GET answers only. */
    public final boolean shouldCache() {
        return true;
    }

    /** After this, neither listener is called for this request. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCacheEntry(Cache.Entry entry) {
        cacheEntry = entry;
    }

    /** The stale cache entry this request revalidates, if any. */
    public Cache.Entry getCacheEntry() {
        return cacheEntry;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /** Extra headers to send; may throw when credentials cannot be had. */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Form parameters sent as the body of a POST or PUT when getBody is not overridden. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /** The body to send, by default the form-encoded params, or null for none. */
    public byte[] getBody() throws AuthFailureError {
        // Example: params {a="x y", b=null}, in that iteration order, give "a=x+y&b=". URLEncoder
        // writes a space as a plus, and a null value leaves only the key and the equals sign.
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        String encoding = getParamsEncoding();
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), encoding)).append('=');
                if (param.getValue() != null) {
                    form.append(URLEncoder.encode(param.getValue(), encoding));
                }
            }
            return form.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so only an overridden getParamsEncoding can reach this.
            throw new RuntimeException("Unsupported encoding: " + encoding, e);
        }
    }

    /**
     * Called on a network thread while the body of the answer is read. totalBytes is -1 when the
     * server did not say how long the body is.
     */
    public void onDownloadProgress(long bytesRead, long totalBytes) {
    }

    /** Turns the raw answer into a result; called on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Lets a subclass refine an error before it is delivered; called on a worker thread. */
    protected VolleyError parseNetworkError(VolleyError error) {
        return error;
    }

    /** Hands a parsed result to the listener; called on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands an error to the error listener; called on the main thread. */
    public void deliverError(VolleyError error) {
        // A request built with a null listener drops its errors without a call.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Set on a worker thread before delivery is posted; dispatchToNetwork reads it to drop a 304
     * that only confirms an answer already delivered.
     */
    public void markDelivered() {
        responseDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return responseDelivered;
    }

    void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final int getSequence() {
        if (sequence == null) {
            throw new IllegalStateException("getSequence called before the request was queued");
        }
        return sequence;
    }

    /** Tells the queue this request is done with. */
    void finish() {
        // A request never added has no queue, so finishing it does nothing.
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
    }

    @Override
    public int compareTo(Request<T> other) {
        Priority left = getPriority();
        Priority right = other.getPriority();
        // Example: this HIGH (2) against other NORMAL (1) gives 1 - 2 = -1, so this comes first.
        // With equal priorities the smaller sequence, the earlier add, comes first. Both sequences
        // must already be set.
        return left == right ? sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        return (canceled ? "[X] " : "[ ] ") + url + " " + getPriority() + " " + sequence;
    }
}
