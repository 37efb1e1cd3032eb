// Stand-in for the MoPub SDK's native ad request options (not served by any registry).
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    /**
     * Both values are stored with no getter, while MoPub's class exposes them to the ad request.
     */
    private final EnumSet<NativeAdAsset> desiredAssets;
    private final String keywords;

    private RequestParameters(EnumSet<NativeAdAsset> desiredAssets, String keywords) {
        this.desiredAssets = desiredAssets;
        this.keywords = keywords;
    }

    public static class Builder {
        private EnumSet<NativeAdAsset> desiredAssets = EnumSet.noneOf(NativeAdAsset.class);
        private String keywords;

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = EnumSet.copyOf(desiredAssets);
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(desiredAssets, keywords);
        }
    }
}
