/*
 * Wraps a failed HTTP reply as an exception, keeping its status and the integer "error_code" from
 * a JSON body.
 */
package com.prirovel.mobile.verification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detected failure states from HTTP response codes
 */
final class ApiErrorException extends Exception {
    private static final long serialVersionUID = 8520675169247942079L;

    protected final int httpStatus;
    protected int errorCode;

    protected ApiErrorException(HttpResponse httpResponse) {
        httpStatus = httpResponse.statusCode;
        if (httpResponse.body != null && !httpResponse.body.equals("")) {
            try {
                errorCode = new JSONObject(httpResponse.body).getInt("error_code");
                // Returns early so that the fallback below runs only when there is no usable body
                // or parsing fails. getInt also throws JSONException when the field is missing or
                // not numeric, so errorCode is then 0.
                return;
            } catch (JSONException e) {
            }
        }
        errorCode = 0;
    }
}
