/*
 * Carries out one request over HttpURLConnection and hands the answer back as an Apache
 * HttpResponse. performRequest rewrites the URL when a rewriter is set, merges the request's
 * headers with the caller's extra ones, opens the connection through openConnection, sets the
 * method and writes any body, then reads status, body and headers into a BasicHttpResponse. The
 * connection's streams are not closed here: the entity holds the live input or error stream for
 * the caller to read. Subclasses can change how connections are made by overriding openConnection.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.Request;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link HttpStack} over {@link HttpURLConnection}. URLs may be rewritten before use, and https
 * connections may be given their own socket factory.
 */
public class HurlStack implements HttpStack {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /** Changes a URL before it is opened; returning null blocks the request. */
    public interface UrlRewriter {
        String rewriteUrl(String originalUrl);
    }

    /**
     * Null means URLs are used unchanged.
     */
    private final UrlRewriter urlRewriter;
    /**
     * Null keeps the connection's default factory; it is only applied to https connections.
     */
    private final SSLSocketFactory sslSocketFactory;

    public HurlStack() {
        this(null, null);
    }

    public HurlStack(UrlRewriter urlRewriter) {
        this(urlRewriter, null);
    }

    /** Either argument may be null: no rewriting, or the default socket factory. */
    public HurlStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        this.urlRewriter = urlRewriter;
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        if (urlRewriter != null) {
            String rewritten = urlRewriter.rewriteUrl(url);
            if (rewritten == null) {
                // Thrown as an IOException, so a blocked URL fails the request like a network
                // error.
                throw new IOException("URL blocked by rewriter: " + url);
            }
            url = rewritten;
        }
        // Additional headers are put last, so on a duplicate name they replace the request's own
        // value; names are matched case-sensitively by the HashMap.
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }

        // new URL throws MalformedURLException, itself an IOException, for an unparsable URL.
        HttpURLConnection connection = openConnection(new URL(url), request);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Headers go on before setMethodAndBody, because writing a body connects and a
            // connected HttpURLConnection no longer accepts request properties.
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        setMethodAndBody(connection, request);

        // Sends the request if it has not been sent and blocks until the status line arrives or
        // the read timeout passes.
        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            // HttpURLConnection returns -1 when the response is not valid HTTP.
            throw new IOException("Could not read the response code");
        }
        // Always labelled HTTP/1.1; the protocol version the server answered with is not read.
        ProtocolVersion protocol = new ProtocolVersion("HTTP", 1, 1);
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(protocol, responseCode, connection.getResponseMessage()));
        // Checked before reading, so responses that cannot have a body get no entity at all.
        if (hasBody(request.getMethod(), responseCode)) {
            response.setEntity(entityFrom(connection));
        }
        // Read by index to keep the order the headers came in.
        for (int i = 0; ; i++) {
            // The loop ends at the first index past 0 where both name and value are null; index 0
            // may be empty or hold the status line with a null name, and in either case adds no
            // header.
            String value = connection.getHeaderField(i);
            String name = connection.getHeaderFieldKey(i);
            if (value == null && name == null) {
                if (i == 0) {
                    continue;
                }
                break;
            }
            if (name != null && value != null) {
                // A repeated header name becomes one header per occurrence.
                response.addHeader(new BasicHeader(name, value));
            }
        }
        return response;
    }

    /** Opens the connection with the request's timeout and, for https, the socket factory. */
    protected HttpURLConnection openConnection(URL url, Request<?> request) throws IOException {
        // No socket is opened yet; the connection is made when the response code or output stream
        // is first requested.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int timeoutMs = request.getTimeoutMs();
        // The same timeout, in milliseconds, covers connecting and each read; 0 means no limit.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Turns off the platform's HTTP response cache for this connection.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // The instanceof check lets the same stack serve plain http URLs.
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        return connection;
    }

    private static void setMethodAndBody(HttpURLConnection connection, Request<?> request)
            throws IOException, AuthFailureError {
        // Each case sets the method before writeBody, since opening the output stream connects and
        // the method can no longer be changed.
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // The legacy method decides by body: with one it becomes POST, without one the
                // connection keeps its default, GET.
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    connection.setRequestMethod("POST");
                    writeBody(connection, request, postBody);
                }
                break;
            case Request.Method.GET:
                connection.setRequestMethod("GET");
                break;
            case Request.Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Request.Method.POST:
                connection.setRequestMethod("POST");
                writeBody(connection, request, request.getBody());
                break;
            case Request.Method.PUT:
                connection.setRequestMethod("PUT");
                writeBody(connection, request, request.getBody());
                break;
            case Request.Method.HEAD:
                connection.setRequestMethod("HEAD");
                break;
            case Request.Method.OPTIONS:
                connection.setRequestMethod("OPTIONS");
                break;
            case Request.Method.TRACE:
                connection.setRequestMethod("TRACE");
                break;
            default:
                // HttpURLConnection has no PATCH.
                throw new IllegalStateException("Unsupported method " + request.getMethod());
        }
    }

    /**
     * A POST or PUT without a body is sent with an empty one, so it carries Content-Length: 0.
     * The body is not streamed (no fixed-length streaming mode): a streamed request that is
     * answered 401 loses the answer's body on the JDK's HttpURLConnection, and with it the
     * server's error message.
     */
    private static void writeBody(HttpURLConnection connection, Request<?> request, byte[] body)
            throws IOException {
        if (body == null) {
            body = new byte[0];
        }
        // getOutputStream fails unless output is enabled first.
        connection.setDoOutput(true);
        // addRequestProperty appends, so a Content-Type already among the caller's headers is sent
        // alongside this one rather than replaced.
        connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getBodyContentType());
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.write(body);
        // Closing flushes the whole body before the response is read.
        out.close();
    }

    /** HEAD answers, 1xx, 204 and 304 carry no body. */
    private static boolean hasBody(int method, int responseCode) {
        // Example: GET answered 200 reads a body; GET answered 304, or HEAD answered 200, does
        // not.
        return method != Request.Method.HEAD
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /** The body stream, or for an error status the error stream (empty when there is none). */
    private static BasicHttpEntity entityFrom(HttpURLConnection connection) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        entity.setContent(in != null ? in : new ByteArrayInputStream(new byte[0]));
        // -1 when the length is unknown, such as with chunked transfer.
        entity.setContentLength(connection.getContentLength());
        // Copied as header strings, possibly null; the content is not decoded here.
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }
}
