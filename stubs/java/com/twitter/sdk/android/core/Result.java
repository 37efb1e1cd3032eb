// Stand-in for Twitter Kit's callback result wrapper (Fabric; not served by any registry).
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
