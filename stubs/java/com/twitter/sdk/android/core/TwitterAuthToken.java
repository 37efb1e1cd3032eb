// Stand-in for Twitter Kit's OAuth 1.0a user token (Fabric; not served by any registry).
package com.twitter.sdk.android.core;

public class TwitterAuthToken extends AuthToken {
}
