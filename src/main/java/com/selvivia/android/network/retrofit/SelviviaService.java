/*
 * Builds one Retrofit RestAdapter on the API base URL and hands out typed service proxies from it,
 * adding network headers to every request. When CompatUtil asks for it, the adapter runs on an
 * OkHttp client that uses TLSSocketFactory.
 */
package com.selvivia.android.network.retrofit;

import com.selvivia.android.App;
import com.selvivia.android.network.TLSSocketFactory;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.EnvManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class SelviviaService {

    private final RestAdapter mApiAdapter;
    private final RestAdapter mWebAdapter;

    /**
     * This is a field initializer, so it is set before the constructor body passes it to either
     * builder. For every request it reads ConnectionUtil's header map afresh and copies each entry
     * onto the outgoing request.
     */
    RequestInterceptor headersIntercepter = new RequestInterceptor() {
        @Override
        public void intercept(final RequestFacade request) {
            final Map<String, String> connectionHeaders = ConnectionUtil.getNetworkHeaders();

            for (final String key : connectionHeaders.keySet()) {
                final String value = connectionHeaders.get(key);
                request.addHeader(key, value);
            }
        }
    };

    private final String SESSION_COOKIE = App.getInstance().retrieveSessionCookie();

    public SelviviaService() {
        String endpoint = EnvManager.getApiURL();
        // A failure while building the TLS client is rethrown unchecked, so construction fails
        // instead of falling back to the default client.
        if (CompatUtil.needsTLSFixAttempt()) try {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setSslSocketFactory(new TLSSocketFactory());
            mApiAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setClient(new OkClient(okHttpClient))
                    .setRequestInterceptor(headersIntercepter)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } else mApiAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(headersIntercepter)
                .build();
        mWebAdapter = null;
    }

    /**
     * Each call asks the adapter for a new implementation of the annotated interface clazz, such
     * as those declared in Services.
     */
    public <T> T getService(Class<T> clazz) {
        return mApiAdapter.create(clazz);
    }
}
