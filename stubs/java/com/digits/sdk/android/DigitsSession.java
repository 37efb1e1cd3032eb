// Stand-in for the Digits SDK's phone-verified session (Fabric; not served by any registry).
package com.digits.sdk.android;

import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.Session;

public class DigitsSession extends Session<AuthToken> {

    public DigitsSession(AuthToken authToken, long id) {
        super(authToken, id);
    }
}
