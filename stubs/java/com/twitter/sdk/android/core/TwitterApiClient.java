// Stand-in for Twitter Kit's REST API client (Fabric; not served by any registry). The Twitter
// API cannot be reached from this build: every call made through a service interface obtained
// from getService reports failure to the Callback it was given, on the main thread.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    /**
     * Returns an implementation of a service interface whose methods take a Callback as an
     * argument; each call answers that callback with a TwitterException.
     */
    protected <T> T getService(Class<T> serviceInterface) {
        Object service = Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class<?>[] {serviceInterface}, new UnavailableService(serviceInterface));
        return serviceInterface.cast(service);
    }

    private static final class UnavailableService implements InvocationHandler {
        private final Class<?> serviceInterface;

        UnavailableService(Class<?> serviceInterface) {
            this.serviceInterface = serviceInterface;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Unavailable " + serviceInterface.getName();
                }
            }
            final TwitterException error = new TwitterException(
                    "Twitter API is not available in this build: " + method.getName());
            if (args != null) {
                for (Object arg : args) {
                    // Only the first Callback argument is answered, and the call returns null at
                    // once.
                    if (arg instanceof Callback) {
                        final Callback<?> callback = (Callback<?>) arg;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failure(error);
                            }
                        });
                        return null;
                    }
                }
            }
            // A method with no Callback argument throws this error immediately, where the real
            // client would perform the request.
            throw error;
        }
    }
}
