/*
 * Pairs a server endpoint string with the Gson type token for parsing its response.
 */
package com.selvivia.android.network;

import com.google.gson.reflect.TypeToken;

public interface RequestEndpoint {
    String getEndPoint();

    TypeToken<?> getToken();
}
