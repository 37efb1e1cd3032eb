// Stand-in for the Digits SDK's OAuth Echo signer (Fabric; not served by any registry). It is
// reached only after a Digits sign-in, which the Digits stand-in never gives: it signs nothing
// and hands back no headers.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.HashMap;
import java.util.Map;

public class DigitsOAuthSigning {

    public DigitsOAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        return new HashMap<>();
    }
}
