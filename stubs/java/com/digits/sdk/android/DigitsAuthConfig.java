// Stand-in for the Digits SDK's sign-in options (Fabric; not served by any registry): which
// callback gets the result and which theme the sign-in screens would use.
package com.digits.sdk.android;

public class DigitsAuthConfig {

    final AuthCallback authCallback;
    final int themeResId;

    private DigitsAuthConfig(AuthCallback authCallback, int themeResId) {
        this.authCallback = authCallback;
        this.themeResId = themeResId;
    }

    public static class Builder {
        private AuthCallback authCallback;
        private int themeResId;

        public Builder withAuthCallBack(AuthCallback authCallback) {
            this.authCallback = authCallback;
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DigitsAuthConfig build() {
            if (authCallback == null) {
                throw new IllegalArgumentException("an AuthCallback is required");
            }
            return new DigitsAuthConfig(authCallback, themeResId);
        }
    }
}
