/*
 * Starts a verification by POSTing the customer ID to the inherited baseUrl plus the verification
 * path. A 200 JSON reply becomes a StartResponse holding the start ID, challenge token, bit count
 * and version; any other status becomes an ApiErrorException.
 */
package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles making calls to the Start API, parsing the results, and returning them.
 */
class StartApi extends RestRequestBase {
    private final static String TAG = StartApi.class.getSimpleName();

    final static class StartResponse {
        final String startId;
        final String challengeToken;
        final int numBits;
        final int version;

        StartResponse(String startId, String challengeToken, int numBits, int version) {
            this.startId = startId;
            this.challengeToken = challengeToken;
            this.numBits = numBits;
            this.version = version;
        }
    }

    StartApi(Context context) {
        super(context);
    }

    final StartResponse startVerification(String customerID) throws VerificationException, JSONException, ApiErrorException{
        String jsonData;

        HashMap<String, String> inputParams = new HashMap<>();
        inputParams.put("customer_id", customerID);

        HttpResponse httpResp = executeWithParams("POST", baseUrl + "/v1/mobile/verification", inputParams);

        // Any status other than exactly 200, including other 2xx codes, is logged and thrown, with
        // the error code parsed from the body.
        if (httpResp.statusCode != 200) {
            DebugLog.debug(TAG, "$MSG20 " + httpResp.body);
            throw new ApiErrorException(httpResp);
        }

        jsonData = httpResp.body;

        JSONObject jp = new JSONObject(jsonData);

        // Each getter throws JSONException if its field is missing or has the wrong type, so a
        // partial reply yields no StartResponse.
        String startId = jp.getString("start_id");
        String challengeToken = jp.getString("challenge_token");
        int numBits = jp.getInt("num_bits");
        int version = jp.getInt("version");

        return new StartResponse(startId, challengeToken, numBits, version);
    }
}
