// Stand-in for Twitter Kit's session store (Fabric; not served by any registry).
package com.twitter.sdk.android.core;

public interface SessionManager<T extends Session> {

    /** The signed-in session, or null when nobody is signed in. */
    T getActiveSession();
}
