// Stand-in for Twitter Kit's session base class (Fabric; not served by any registry): a user id
// together with the token that the sign-in produced.
package com.twitter.sdk.android.core;

public class Session<T extends AuthToken> {

    private final T authToken;
    private final long id;

    public Session(T authToken, long id) {
        this.authToken = authToken;
        this.id = id;
    }

    public T getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }
}
