/*
 * Sends a request whose body is JSON and turns the JSON answer into a typed result with Gson. The
 * body comes from an object serialized with its declared input class or, when there is none, from
 * a ready-made JSON string. The answer is parsed with a Type when one was given and with a Class
 * otherwise. Every parsed answer also stores the session cookie from its headers. A static flag
 * shared by all instances tracks a 503 maintenance state and posts an EventBus event each time it
 * turns on or off.
 */
package com.selvivia.android.network.volley;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.selvivia.android.App;
import com.selvivia.android.network.ClearMaintenanceModeEvent;
import com.selvivia.android.network.MaintenanceModeEvent;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.ParseError;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.HttpHeaderParser;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<R, T> extends Request<T> {
    private final static String TAG = GsonRequest.class.getName();
    public static boolean LOG = false;
    /** Set by a 503 answer; the next answer that parses ends the maintenance banner. */
    private static volatile boolean sInMaintenance;

    private final static String PROTOCOL_CHARSET = "utf-8";
    private final static String CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * HTML escaping is off, so characters such as < > & = stay literal in the JSON body instead of
     * being written as unicode escapes.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Class<T> clazz; // end result type
    /**
     * Set only by the Type constructor, which also nulls clazz; parseNetworkResponse checks this
     * first.
     */
    private Type type; // or TypeToken

    private final ResponseListener<T> listener;
    /**
     * Null unless the headers constructor was used.
     */
    private Map<String, String> headers;
    private R object; // body object
    private Class<R> inputType;
    /**
     * Used only when object is null.
     */
    private String requestBody; // json of the request body

    public GsonRequest(int method, String url, Class<T> clazz, R object, Class<R> inputType,
                       ResponseListener<T> listener) {
        super(method, url, listener);
        this.object = object;
        this.inputType = inputType;
        this.clazz = clazz;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Class<T> clazz, String requestBody, ResponseListener<T> listener) {
        super(method, url, listener);
        this.requestBody = requestBody;
        this.clazz = clazz;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Type type, R object, Class<R> inputType, ResponseListener<T> listener) {
        super(method, url, listener);
        this.object = object;
        this.inputType = inputType;
        this.type = type;
        this.clazz = null;
        this.listener = listener;
    }

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param url     URL of the request to make
     * @param clazz   Relevant class object, for Gson's reflection
     * @param object  JSON object to send to server
     * @param headers Map of request headers
     */
    public GsonRequest(int method, String url, Class<T> clazz, R object, Class<R> inputClass,
                       Map<String, String> headers,
                       ResponseListener<T> listener) {
        this(method, url, clazz, object, inputClass, listener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Caller headers are laid over the network headers, so on a key clash the caller's value
        // wins; with no caller headers the network map is returned directly.
        Map<String, String> networkHeaders = ConnectionUtil.getNetworkHeaders();
        if (headers == null) {
            return networkHeaders;
        }
        Map<String, String> merged = new HashMap<>(networkHeaders);
        merged.putAll(headers);
        return merged;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With neither an object nor a string body the request sends no body, e.g. a GET built
        // with the String constructor and a null body.
        if (object == null) {
            // Attempt to see if there's a string version
            try {
                if (requestBody == null) {
                    return null;
                }
                return requestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException uee) {
                Crashlytics.log("UnsupportedEncodingException");
            }
        }

        // encode the data as utf-8 string
        String jsonString = gson.toJson(object, inputType);

        try {
            return jsonString.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            Crashlytics.log("UnsupportedEncodingException");
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result = null;

        try {
            // Bytes are decoded with the charset named in the response headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            App app = App.getInstance();
            app.storeSessionCookie(response.headers);
            // Checked and cleared under the class lock so a clear cannot interleave with
            // parseNetworkError setting the flag; this runs before the JSON is read, so a reply
            // that then fails parsing still clears it.
            synchronized (GsonRequest.class) {
                if (sInMaintenance) {
                    sInMaintenance = false;
                    EventBus.getDefault().post(new ClearMaintenanceModeEvent());
                }
            }

            // Log notification responses for debugging
            if (getUrl().contains("notifi")) {
                Crashlytics.log("Response: " + getUrl() + " //body:  " + json);
            }

            // The Type constructor leaves clazz null, so its requests always parse here; the Class
            // constructors leave type null.
            if (type != null) {
                result = Response.success(
                        gson.<T>fromJson(json, type),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                result = Response.success(
                        gson.fromJson(json, clazz),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Only these two exception types become a ParseError; other runtime exceptions escape
            // this method.
            result = Response.error(new ParseError(e));

        }

        return result;
    }

    /** A 503 answer means the server is being updated: every screen shows the maintenance banner. */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Other status codes, and errors without a response, pass through unchanged; a 503 posts
        // MaintenanceModeEvent each time, even when the flag is already set.
        if (error.networkResponse != null && error.networkResponse.statusCode == 503) {
            synchronized (GsonRequest.class) {
                sInMaintenance = true;
                EventBus.getDefault().post(new MaintenanceModeEvent());
            }
        }
        return error;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener drops the result silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }


}
