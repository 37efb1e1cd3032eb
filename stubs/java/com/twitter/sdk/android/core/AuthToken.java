// Stand-in for Twitter Kit's token base class (Fabric; not served by any registry).
package com.twitter.sdk.android.core;

public abstract class AuthToken {
}
