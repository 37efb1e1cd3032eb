// Stand-in for AndroidVideoCache's caching proxy (com.danikula:videocache is not served by any
// registry). Nothing is cached: media is streamed straight from its own URL.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        // Gives the URL back unchanged, where the library gives a local proxy address.
        return url;
    }
}
