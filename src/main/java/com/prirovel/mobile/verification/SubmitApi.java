package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends the device-specific parameters together with the phone number
 * in the requisite API call to the submit API.
 */
final class SubmitApi extends RestRequestBase {
    /**
     * Allow-list of device and session parameters that may be forwarded to the submit endpoint;
     * session_id is also included.
     */
    private static final String[]paramKeys = {
            "android_id",
            "app_name",
            "app_version",
            "call_state",
            "carrier",
            "mcc",
            "mnc",
            "connection_type",
            "data_state",
            "device",
            "device_icc",
            "device_id",
            "device_phone_number",
            "has_dialer",
            "is_roaming",
            "is_sms_capable",
            "is_voice_capable",
            "manufacturer",
            "model",
            "network_type",
            "os_build_number",
            "os_version",
            "phone_type",
            "platform_version",
            "session_id",
            "sim_state"
    };

    static class Result {
        protected final String name;
        protected final int level;
        private Result(String name, int level) {
            this.name = name;
            this.level = level;
        }
    }

    static final class PairResult extends Result {
        final String first;
        final String second;
        private PairResult(String name, int level, String data, String versionCode) {
            super(name, level);
            this.first = data;
            this.second = versionCode;
        }
    }

    final static class TokenResult extends Result {
        final String token;
        private TokenResult(String name, int level, String token){
            super (name, level);
            this.token = token;
        }
    }

    SubmitApi(Context context) {
        super(context);
    }

    /**
     * The phone number is normalized before sending, and params keys outside paramKeys are
     * ignored.
     */
    final JSONObject submitPhone(String method, String baseUrl, RequestToken requestToken, String startID, String phoneNumber, String nonce, HashMap<String, String> params) throws VerificationException, ApiErrorException, JSONException {

        HashMap<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("customer_id", requestToken.issuer);
        inputParams.put("start_id", startID);
        inputParams.put("phone_number", Verification.normalizePhoneNumber(phoneNumber));
        inputParams.put("jwt", requestToken.token);
        // The SDK version string is sent with every submit request.
        inputParams.put("mv_sdk_version", "1.3.0");

        // Add any specified parameters to our map that are in our list of parameters which
        // are allowed to be passed through to the server. Truncate the field to the max allowed length for the field.
        if (params != null) {
            for (String key : paramKeys) {
                if (params.containsKey(key)) {
                    if (ParamLimits.hasMaxLength(key)) {
                        int size = ParamLimits.getMaxLength(key);
                        inputParams.put(key, truncate(params.get(key), size));
                    } else {
                        inputParams.put(key, params.get(key));
                    }
                }
            }
        }

        // Set the HTTP "X-HashCash" request header to the proof-of-work token.
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // The proof-of-work nonce is sent as the X-HashCash header and not in the request body.
        headerMap.put("X-HashCash", nonce);

        // Make the submit request; HTTP and low-level errors are thrown to the caller.
        HttpResponse httpResponse = executeWithRetry(method, baseUrl, inputParams, headerMap, 0);

        // Anything other than 200 is thrown as ApiErrorException with the HTTP status and error
        // code.
        if (httpResponse.statusCode == 200) {
            return new JSONObject(httpResponse.body);
        } else {
            throw new ApiErrorException(httpResponse);
        }
    }
}
