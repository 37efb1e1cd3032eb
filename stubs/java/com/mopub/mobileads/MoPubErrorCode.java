// Stand-in for MoPub's ad error codes (MoPub is not served by any registry).
package com.mopub.mobileads;

/**
 * Only NO_FILL exists here, while MoPub's enum has many more error codes.
 */
public enum MoPubErrorCode {
    NO_FILL
}
