/*
 * Wires a RequestQueue from a disk cache under the app's cache directory and a BasicNetwork over
 * an HTTP stack. The queue is started before it is returned, so requests added to it run straight
 * away.
 */
package com.selvivia.android.volley.toolbox;

import android.content.Context;

import com.selvivia.android.volley.Network;
import com.selvivia.android.volley.RequestQueue;

import java.io.File;

/**
 * Builds a started request queue with a disk cache in the app's cache directory.
 */
public class Volley {
    private static final String DEFAULT_CACHE_DIR = "volley";

    /** A queue over the given stack, or over HttpURLConnection when stack is null. */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        // A null stack selects HurlStack, which is built on HttpURLConnection.
        Network network = new BasicNetwork(stack != null ? stack : new HurlStack());
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // The caller gets a running queue and only has to add requests.
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }
}
