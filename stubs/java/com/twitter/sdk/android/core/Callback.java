// Stand-in for Twitter Kit's asynchronous callback (Fabric; not served by any registry). The app
// implements both methods; in this build only failure is ever called.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
