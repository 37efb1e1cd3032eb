// Stand-in for the Yozio SDK's install-referrer receiver (not served by any registry): part of
// the small working replacement in Yozio.java. It stores the key=value pairs of the Play install
// referrer (for example "src=invite&u=alice") as the install's attribution values.
package com.yozio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class YozioReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = Yozio.prefs(context).edit();
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                editor.putString(Yozio.META_PREFIX + key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.w(Yozio.TAG, "Skipping malformed referrer part: " + pair);
            }
        }
        editor.apply();
    }
}
