package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles making calls to the Finalize API, including packaging information about
 * the phone being verified.
 */
class FinalizeApi extends RestRequestBase {
    private final static String TAG = FinalizeApi.class.getSimpleName();

    @SuppressWarnings("WeakerAccess")
    final static class FinalizeResult {
        final boolean ok;

        FinalizeResult(boolean ok) {
            this.ok = ok;
        }
    }

    /**
     * Only these keys from the caller's params are forwarded to the finalize endpoint; other keys
     * are dropped.
     */
    private static final String passthroughKeys[] = {
            "app_name",
            "app_version",
            "carrier",
            "device_id",
            "os_build_number",
            "os_version",
            "platform_version",
            "signal_wait_time_ms"
    };

    FinalizeApi(Context context) {
        super(context);
    }

    @SuppressWarnings("SameParameterValue")
    final JSONObject postFinalize(String method, String baseUrl, String customerID, String initiateID, String verificationCode, HashMap<String, String> params) throws JSONException, VerificationException, ApiErrorException{
        HttpResponse httpResp;

        HashMap<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("customer_id", customerID);
        inputParams.put("initiate_id", initiateID);
        inputParams.put("verification_code", verificationCode);

        // Add any specified parameters to our map that are in our list of parameters which
        // are allowed to be passed through to the server. Truncate the field to the max allowed length for the field.
        if (params != null) {
            for (String key : passthroughKeys) {
                if (params.containsKey(key)) {
                    if (ParamLimits.hasMaxLength(key)) {
                        int size = ParamLimits.getMaxLength(key);
                        // Truncation uses the per-key limit, e.g. carrier is cut to 32 characters.
                        inputParams.put(key, truncate(params.get(key), size));
                    } else {
                        inputParams.put(key, params.get(key));
                    }
                }
            }
        }

        // Fetch the HTTP response, included checking for networking errors.
        httpResp = executeWithParams(method, baseUrl, inputParams);

        // Did the server return a HTTP status code of 200 ("OK")? Any other status code is thrown as an error.
        if (httpResp.statusCode == 200) {
            // Only status 200 is parsed; any other status is logged and thrown with the status and
            // error code.
            return new JSONObject(httpResp.body);
        } else {
            DebugLog.debug(TAG, httpResp.toString());
            throw new ApiErrorException(httpResp);
        }
    }

    @SuppressWarnings("SameParameterValue")
    final FinalizeResult finalize(String customerID, String initiateID, String verificationCode, HashMap<String, String> params) throws JSONException, VerificationException, ApiErrorException{
        // The result is the "ok" boolean of the response; a missing key throws JSONException.
        return new FinalizeResult(postFinalize("POST", "https://rest.verify-service.example/v1/mobile/verification/finalize", customerID, initiateID, verificationCode, params).getBoolean("ok"));
    }

    final FinalizeResult finalizeUnknownVoice(String customerID, String initiateID, HashMap<String, String> params) throws JSONException, VerificationException, ApiErrorException{
        // Voice calls to an unknown number send no verification code; its entry in the map is
        // null.
        return new FinalizeResult(postFinalize("POST", "https://rest.verify-service.example/v1/mobile/verification/finalize/voice/unknown", customerID, initiateID, null, params).getBoolean("ok"));
    }
}
