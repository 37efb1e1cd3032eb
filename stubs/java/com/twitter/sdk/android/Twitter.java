// Stand-in for the Twitter Kit entry point (Fabric; not served by any registry). Sign-in is not
// available in this build, so the session manager never holds an active session.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager<TwitterSession> NO_SESSIONS = new SessionManager<TwitterSession>() {
        @Override
        public TwitterSession getActiveSession() {
            return null;
        }
    };

    public static SessionManager<TwitterSession> getSessionManager() {
        return NO_SESSIONS;
    }
}
