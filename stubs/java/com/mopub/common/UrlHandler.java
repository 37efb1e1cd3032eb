// Stand-in for the MoPub SDK's click-through URL handler (not served by any registry). It is
// reached only from a shown ad, and no ad is ever filled: it opens nothing.
package com.mopub.common;

import android.content.Context;

public class UrlHandler {

    public void handleUrl(Context context, String url) {
    }

    public static class Builder {

        /**
         * The actions are ignored here, while MoPub's builder keeps them to decide which URLs it
         * will handle.
         */
        public Builder withSupportedUrlActions(UrlAction... actions) {
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler();
        }
    }
}
