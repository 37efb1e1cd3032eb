/*
 * Fetches a request token with a GET through executeWithRetry and builds a RequestToken from the
 * body of a 200 reply.
 */
package com.prirovel.mobile.verification;

import android.content.Context;

import org.json.JSONException;

/**
 * This class handles making calls to the Token API and parsing the results.
 */
class TokenApi extends RestRequestBase {
    private static final String TAG = TokenApi.class.getSimpleName();

    TokenApi(Context context) {
        super(context);
    }

    final RequestToken fetchToken(String baseUrl) throws JSONException, VerificationException, ApiErrorException{
        HttpResponse response = executeWithRetry("GET", baseUrl, null, null, 0);
        if (response.statusCode != 200) {
            DebugLog.debug(TAG, "$MSG20 " + response.body);
            throw new ApiErrorException(response);
        }

        // Any failure while building the token is logged and swallowed, so callers get null
        // instead of an exception and must check for it.
        try {
            return new RequestToken(response.body);
        } catch (Exception e) {
            DebugLog.debug(TAG, "$MSG22 " + response.body, e);
        }

        return null;
    }
}
