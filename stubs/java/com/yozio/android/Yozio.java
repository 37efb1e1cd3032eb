// Stand-in for the Yozio attribution SDK (not served by any registry): no install attribution is
// known, so the install's attribution values are always empty.
package com.yozio.android;

import android.content.Context;

import java.util.HashMap;

public class Yozio {

    /** The attribution values known for this install: none. */
    public static HashMap<String, Object> getInstallMetaDataAsHash(Context context) {
        return new HashMap<>();
    }
}
