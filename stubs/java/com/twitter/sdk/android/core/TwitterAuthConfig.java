// Stand-in for Twitter Kit's app credentials holder (Fabric; not served by any registry): the
// app hands it its consumer key and secret; no sign-in ever uses them here.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /**
     * Both arguments are dropped here, while Twitter Kit's class stores them.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
