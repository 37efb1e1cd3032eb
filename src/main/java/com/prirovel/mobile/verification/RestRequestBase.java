package com.prirovel.mobile.verification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Base class for making WebService requests.
 *
 */

abstract class RestRequestBase {

    /**
     * The application context.
     */
    Context context;

    private static final String logTag = RestRequestBase.class.getSimpleName();
    /**
     * This is static and non-final, so it is shared by every subclass instance in the process.
     */
    protected static String baseUrl = "https://rest.prirovel.com";

    /**
     * Initializes a new instance of the RestRequestBase class.
     * @param context The application context.
     */
    RestRequestBase(Context context) {
        // The context is used later to look up the connectivity service before a retry.
        this.context = context;
    }

    /**
     * Make an HTTP request without extra headers, returning the HttpResponse.
     *
     * @param httpType The http verb (GET, POST, etc).
     * @param url    The request url.
     * @param params Parameters to send with the request.  Can be null.
     * @return An HttpResponse object containing the response status code and body.
     * @throws ServerFailure      There was a problem with the url.
     * @throws NetworkException   There was a connectivity issue and retries were exhausted.
     * @throws AuthException      There was an SSL or protocol configuration error.
     * @throws ValidationException The server's error response could not be read.
     */
    final protected HttpResponse executeWithParams(String httpType, String url, HashMap<String, String> params) throws ServerFailure, NetworkException, AuthException, ValidationException {
        // Passing 0 marks this as a first attempt, so the full retry budget is available.
        return executeWithRetry(httpType, url, params, null, 0);
    }

    /**
     * Make an HTTP request returning the HttpResponse.
     * @param httpType The http verb (GET, POST, etc).
     * @param url The request url.
     * @param params Parameters to send with the request.  Can be null.
     * @param headers Http headers to send with the request.  Can be null.
     * @param retryCount The number of retries already made.
     * @return An HttpResponse object containing the response status code and body.
     * @throws ServerFailure There was a problem with the url.
     * @throws NetworkException There was a connectivity issue and retries were exhausted.
     * @throws AuthException There was an SSL or protocol configuration error.
     * @throws ValidationException The server's error response could not be read.
     */
    final HttpResponse executeWithRetry(String httpType, String url, HashMap<String, String> params, HashMap<String, String> headers, int retryCount) throws ServerFailure, NetworkException, AuthException, ValidationException {
        // This block only builds a log message. Any failure here, such as TreeMap rejecting a null
        // key, is caught and logged so that logging never stops the request.
        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("http_type", httpType);
            paramJson.put("http_url", url);
            if( params != null ) {
                // Parameters are sorted only so the logged JSON has a stable order. The request
                // itself uses the original map.
                TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
                paramJson.put("http_params", new JSONObject(sortedParams));
            } else {
                paramJson.put("http_params", new JSONObject());
            }

            if(headers != null)
                paramJson.put("http_headers", new JSONObject(headers));
            else
                paramJson.put("http_headers", new JSONObject());
            DebugLog.debug(logTag, paramJson.toString(1));
        } catch( Exception ex ) {
            DebugLog.error(logTag, "", ex);
        }

        HttpURLConnection conn = null;
        try {
            URL requestUrl = buildUrl(url, httpType, params);

            // establish the TLS secured connection
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(5000); // 5s
            conn.setReadTimeout(10000); // 10s
            conn.setDoInput(true);

            applyHeaders(conn, headers);

            if (httpType.equalsIgnoreCase("POST")) {

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                if( params != null ) {
                    // Entries with a null key or value are dropped from the POST body. An empty or
                    // all-null map sends a zero-length body.
                    String encodedParams = encodeParams(params);

                    // get the number of bytes in Utf-8 encoding.  This is because characters outside
                    // the normal ASCII range will be multiple bytes
                    int contentLength = encodedParams.getBytes("UTF-8").length;

                    conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
                    // In fixed-length mode, the bytes written must equal contentLength exactly, or
                    // the write or the request fails. So the length is counted from the same UTF-8
                    // bytes the writer sends.
                    conn.setFixedLengthStreamingMode(contentLength);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodedParams);

                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            // For a status of 400 or above, getInputStream throws IOException. That lands in the
            // IOException branch, which returns the status and error body as a normal HttpResponse
            // instead of throwing.
            InputStream in = conn.getInputStream();
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            String responseString = readStream(in);

            HttpResponse toReturn = new HttpResponse(responseCode, responseString, responseMessage);
            DebugLog.debug(logTag, String.format("Successful HTTP %s issued to %s", httpType, requestUrl.toString()));
            DebugLog.debug(logTag, toReturn.body);

            return toReturn;
        } catch (MalformedURLException | URISyntaxException ex) {
            DebugLog.error(logTag, String.format("Error with url %s.", url), ex);
            throw new ServerFailure(url);
        } catch (SocketException | SocketTimeoutException | UnknownHostException ex) {
            DebugLog.debug(logTag, "A connectivity issue occurred.", ex);
            DebugLog.debug(logTag, ex.getLocalizedMessage());

            // fall through to the retry logic
        } catch (SSLException | ProtocolException | GeneralSecurityException ex) {
            DebugLog.error(logTag, "SDK configuration error", ex);
            throw new AuthException();
        } catch (IOException ex) {
            // A null connection means the failure came before openConnection returned. There is no
            // status to read, so the request is retried.
            if( conn == null ) {
                DebugLog.error(logTag, "Unexpected IOException with no connection established.", ex);

                // fall through to the retry logic
            } else {
                DebugLog.debug(logTag, "There was an issue with the connection or the server returned an error.", ex);
                try {
                    int responseCode = conn.getResponseCode();
                    String responseMessage = conn.getResponseMessage();
                    String responseString = readErrorStream(conn);
                    HttpResponse toReturn = new HttpResponse(responseCode, responseString, responseMessage);

                    return toReturn;
                } catch( IOException ex1 ) {
                    DebugLog.error(logTag, "Unexpected IOException while getting error message.", ex1);
                    throw new ValidationException();
                }
            }
        } finally {
            // This runs even on the return paths above. That is fine because the body has already
            // been copied into a String before disconnecting.
            if (conn != null)
                conn.disconnect();
        }

        // retryCount starts at 0, so a request is tried at most four times: the first call plus
        // three retries. Each retry waits 2 s, and one attempt can take up to 5 s to connect and
        // 10 s to read.
        if (retryCount >= 3) {
            throw new NetworkException();
        }

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Connectivity is only logged here. The retry happens whether or not a network is active.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        DebugLog.debug(logTag, String.format("WebService call unsuccessful.  isConnected = %s, retryCount = %s.", isConnected, retryCount));

        try {
            // sleep before retrying
            Thread.sleep(2000);
        } catch (InterruptedException ex1) {
            DebugLog.error(logTag, "Wait thread for retry was interrupted! Can't complete retry logic");
            String.format("Thread was interrupted during attempt to resolve hostname = %s", "https://rest.prirovel.com");
            throw new NetworkException();
        }
        return executeWithRetry(httpType, url, params, headers, retryCount + 1);
    }

    private static void applyHeaders(HttpURLConnection conn, HashMap<String, String> headers) {
        if(headers != null) {
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry) it.next();
                conn.setRequestProperty(pairs.getKey(), pairs.getValue());
            }
        }
    }

    private static URL buildUrl(String url, String httpType, HashMap<String, String> params) throws URISyntaxException, MalformedURLException, UnsupportedEncodingException {

        URI requestUri = new URI(url);
        // Parameters go into the query string only for GET. An existing query is kept and the new
        // pairs are added after it with "&".
        if (httpType.equalsIgnoreCase("GET") && params != null && !params.isEmpty()) {

            StringBuilder newQuery = new StringBuilder(requestUri.getRawQuery() == null ? "" : requestUri.getRawQuery());
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (newQuery.length() > 0)
                    newQuery.append("&");

                // Each key and value is form-encoded as UTF-8. For example, "a b" becomes "a+b".
                newQuery.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            // now build the new URI.
            requestUri = new URI(requestUri.getScheme() + "://" +
                    requestUri.getRawAuthority() +
                    (requestUri.getRawPath() == null ? "" : requestUri.getRawPath()) +
                    "?" + newQuery.toString() +
                    (requestUri.getRawFragment() == null ? "" : "#" + requestUri.getRawFragment()));
        }
        return requestUri.toURL();
    }

    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Skipping a null key or value keeps URLEncoder from receiving null.
            if (param.getKey() == null || param.getValue() == null)
                continue;

            // The separator goes before every pair except the first one written. This stays
            // correct even when the first entries are skipped.
            if (first)
                first = false;
            else
                builder.append("&");

            builder.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (Exception e) {
            throw e;
        }
        finally {
            reader.close();
        }
    }

    private static String readErrorStream(HttpURLConnection conn) {
        String responseString = "";
        // This reads the server's error body. Read failures are logged and give an empty string.
        InputStream errorStream = conn.getErrorStream();
        if (errorStream == null)
            return responseString;
        try {
            responseString = readStream(errorStream);
        } catch( IOException ex ) {
            DebugLog.debug(logTag, "Unable to get error stream.", ex);
        }
        return responseString;
    }

    // Cuts the input down to at most length characters.
    protected static String truncate(String input, int length) {
        // A null input is returned unchanged. For example, truncate("abcdef", 3) returns "abc",
        // and an input no longer than length comes back as is.
        if( input != null && input.length() > length ) {
            return input.substring(0, length);
        }

        return input;
    }


}
