/*
 * Performs a request in a loop. Each pass sends it with conditional headers built from its stale
 * cache entry, then reads status, headers and body, and either returns a NetworkResponse or
 * throws. Timeouts and 401/403 answers go to the request's RetryPolicy, which either returns, so
 * the loop tries again, or throws the error. Every other failure ends the call at once.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.Cache;
import com.selvivia.android.volley.Network;
import com.selvivia.android.volley.NetworkError;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.NoConnectionError;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RetryPolicy;
import com.selvivia.android.volley.ServerError;
import com.selvivia.android.volley.TimeoutError;
import com.selvivia.android.volley.VolleyError;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A {@link Network} that performs requests through an {@link HttpStack}, retries them as their
 * {@link RetryPolicy} allows, and turns every answer into a {@link NetworkResponse}. A status of
 * 400 or more ends in an {@link AuthFailureError} (401, 403) or a {@link ServerError}, both
 * carrying the server's answer.
 */
public class BasicNetwork implements Network {

    /**
     * The number of bytes the default pool may hold; a buffer bigger than this is never pooled.
     */
    private static final int DEFAULT_POOL_SIZE = 4096;

    private final HttpStack httpStack;
    private final ByteArrayPool pool;

    public BasicNetwork(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE));
    }

    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool) {
        this.httpStack = httpStack;
        this.pool = pool;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            HttpResponse httpResponse = null;
            // Case-insensitive, so a lookup of "content-type" finds "Content-Type"; a repeated
            // header keeps only its last value.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            byte[] content = null;
            try {
                httpResponse = httpStack.performRequest(request, conditionalHeaders(request.getCacheEntry()));
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                for (Header header : httpResponse.getAllHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }

                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Cache.Entry entry = request.getCacheEntry();
                    if (entry == null) {
                        // With no cached entry there is no body to return, so the 304 comes back
                        // empty with notModified set.
                        return new NetworkResponse(statusCode, new byte[0], headers, true);
                    }
                    // A 304 may update some headers; the rest come from the cached answer.
                    Map<String, String> merged = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    merged.putAll(entry.responseHeaders);
                    // Put second, so the fresh headers override cached ones of the same name.
                    merged.putAll(headers);
                    return new NetworkResponse(statusCode, entry.data, merged, true);
                }

                HttpEntity entity = httpResponse.getEntity();
                // A response with no entity counts as an empty body rather than as a failure.
                content = entity != null ? entityToBytes(request, entity) : new byte[0];
                if (statusCode < 200 || statusCode > 299) {
                    // Thrown to reach the IOException handler below, which turns the status into
                    // an error carrying the body already read.
                    throw new IOException("HTTP status " + statusCode);
                }
                return new NetworkResponse(statusCode, content, headers, false);
            } catch (InterruptedIOException e) {
                // SocketTimeoutException from HttpURLConnection, or OkHttp's own "timeout".
                attemptRetry(request, new TimeoutError());
            } catch (MalformedURLException e) {
                // A bad URL cannot succeed on retry, so it ends the call as an unchecked
                // exception.
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                if (httpResponse == null) {
                    // No response at all means the connection itself failed.
                    throw new NoConnectionError(e);
                }
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Example: a 200 whose body read failed has null content and ends here. A 500
                // whose body read failed gets an empty body and falls through to ServerError.
                if (content == null && statusCode >= 200 && statusCode <= 299) {
                    // The server said yes but the body could not be read.
                    throw new NetworkError(e);
                }
                NetworkResponse networkResponse = new NetworkResponse(statusCode,
                        content != null ? content : new byte[0], headers, false);
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // When attemptRetry returns, the while loop sends the request again.
                    attemptRetry(request, new AuthFailureError(networkResponse));
                } else {
                    // Every other status outside 200-299, including 3xx other than 304, ends the
                    // call here.
                    throw new ServerError(networkResponse);
                }
            }
        }
    }

    /** Uses up one retry of the request's policy, or throws the error when none are left. */
    private static void attemptRetry(Request<?> request, VolleyError error) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        retryPolicy.retry(error);
    }

    /** Headers that let the server answer 304 when the cached copy is still current. */
    private static Map<String, String> conditionalHeaders(Cache.Entry entry) {
        Map<String, String> headers = new HashMap<String, String>();
        if (entry == null) {
            return headers;
        }
        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }
        // Last-Modified is preferred and the server's Date is the fallback; when both are 0 or
        // less, no If-Modified-Since is sent.
        long since = entry.lastModified > 0 ? entry.lastModified : entry.serverDate;
        if (since > 0) {
            headers.put("If-Modified-Since", HttpHeaderParser.formatEpochAsRfc1123(since));
        }
        return headers;
    }

    /** Reads the whole body through a pooled buffer, reporting progress to the request. */
    private byte[] entityToBytes(Request<?> request, HttpEntity entity) throws IOException {
        long total = entity.getContentLength();
        // Example: a declared length of 5000 presizes the stream to 5000 bytes; an unknown length
        // (-1), or one too large for an int, starts it at 1024 and lets it grow.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                total > 0 && total < Integer.MAX_VALUE ? (int) total : 1024);
        byte[] buffer = null;
        InputStream in = entity.getContent();
        try {
            if (in == null) {
                throw new IOException("Response has no content");
            }
            // At least 1024 bytes long but possibly larger; each read fills as much of it as it
            // can.
            buffer = pool.getBuf(1024);
            long read = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
                read += count;
                // Called once per chunk, on this network thread.
                request.onDownloadProgress(read, total);
            }
            return bytes.toByteArray();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // The body is read already.
            }
            // Runs even when reading failed; returnBuf ignores a null buffer, which is what it
            // gets when the stream was null.
            pool.returnBuf(buffer);
        }
    }
}
