/*
 * Lets Volley send its requests through OkHttp. performRequest copies the shared client to set the
 * request's timeout and merges the headers. It picks the method and body in setMethodAndBody and
 * runs the call on the calling thread. It then rebuilds the status line, body stream and headers
 * as Apache objects for Volley to read.
 */
package com.selvivia.android.utils;

import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An {@link HttpStack} over OkHttp: each request runs on a copy of the given client that has the
 * request's timeout, and the answer is handed back as an Apache HttpResponse.
 */
public class OkHttpStack implements HttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        // A null client fails at construction rather than on the first request.
        if (client == null) {
            throw new NullPointerException("client");
        }
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Timeouts are set on a clone, so concurrent requests with different timeouts do not
        // change the shared client or each other.
        OkHttpClient callClient = client.clone();
        int timeoutMs = request.getTimeoutMs();
        // The one Volley timeout is used for connecting, reading and writing alike.
        callClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder()
                .url(request.getUrl());
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        // Added after the request's own headers, so an additional header with the same key wins.
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // execute blocks until the response arrives. A failed connection throws IOException, while
        // any status, 4xx and 5xx included, comes back as a response.
        Response okResponse = callClient.newCall(builder.build()).execute();
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                protocolVersion(okResponse.protocol()), okResponse.code(), okResponse.message()));
        ResponseBody body = okResponse.body();
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            // The body is passed on as an open stream, not read into memory; whoever reads the
            // entity consumes and closes it.
            entity.setContent(body.byteStream());
            // contentLength is -1 when the server gave no length.
            entity.setContentLength(body.contentLength());
            entity.setContentEncoding(okResponse.header("Content-Encoding"));
            MediaType contentType = body.contentType();
            if (contentType != null) {
                entity.setContentType(contentType.toString());
            }
            response.setEntity(entity);
        }
        Headers responseHeaders = okResponse.headers();
        // Added one by one, so repeated headers such as Set-Cookie keep every value.
        for (int i = 0; i < responseHeaders.size(); i++) {
            response.addHeader(new BasicHeader(responseHeaders.name(i), responseHeaders.value(i)));
        }
        return response;
    }

    private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // Legacy mode: a body makes the request a POST, and no body makes it a GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(bodyOf(request));
                break;
            case Request.Method.PUT:
                builder.put(bodyOf(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE go through method with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOf(request));
                break;
            default:
                // Any other method code fails before the call is made.
                throw new IllegalStateException("Unknown method " + request.getMethod());
        }
    }

    /** OkHttp needs a body for POST, PUT and PATCH, so a missing one is sent empty. */
    private static RequestBody bodyOf(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        return RequestBody.create(MediaType.parse(request.getBodyContentType()),
                body != null ? body : new byte[0]);
    }

    private static ProtocolVersion protocolVersion(Protocol protocol) {
        // SPDY_3 is reported as SPDY/3.1 and HTTP_2 as HTTP/2.0. HTTP_1_1 and any other protocol
        // fall through to HTTP/1.1.
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
            case SPDY_3:
                return new ProtocolVersion("SPDY", 3, 1);
            default:
                return new ProtocolVersion("HTTP", 1, 1);
        }
    }
}
