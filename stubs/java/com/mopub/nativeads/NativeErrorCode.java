// Stand-in for the MoPub SDK's native ad error codes (not served by any registry).
package com.mopub.nativeads;

public enum NativeErrorCode {
    /** No ad is served to this build. */
    NETWORK_NO_FILL
}
