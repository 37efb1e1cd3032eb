// Stand-in for the MoPub SDK's click-through URL handler (not served by any registry). A plain
// version: about: URLs are ignored, http(s) URLs open in the device browser when a
// browser action is supported, and other URLs open as deep links when those are supported.
package com.mopub.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;

public class UrlHandler {

    private final EnumSet<UrlAction> supported;

    private UrlHandler(EnumSet<UrlAction> supported) {
        this.supported = supported;
    }

    public void handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean web = scheme.equals("http") || scheme.equals("https");
        boolean open;
        if (scheme.equals("about")) {
            open = false;
        } else if (web) {
            open = supported.contains(UrlAction.OPEN_NATIVE_BROWSER)
                    || supported.contains(UrlAction.OPEN_IN_APP_BROWSER);
        } else {
            open = supported.contains(UrlAction.FOLLOW_DEEP_LINK)
                    || supported.contains(UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK);
        }
        if (!open) {
            Log.d("MoPub", "URL not handled: " + url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MoPub", "No activity can open " + url);
        }
    }

    public static class Builder {
        private final EnumSet<UrlAction> supported = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction... actions) {
            supported.addAll(Arrays.asList(actions));
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(EnumSet.copyOf(supported));
        }
    }
}
