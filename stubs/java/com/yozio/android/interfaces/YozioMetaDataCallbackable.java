// Stand-in for the Yozio SDK's install-attribution callback (not served by any registry).
package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

public interface YozioMetaDataCallbackable {

    /**
     * Called once after a new install with the attribution values known for it.
     *
     * @param className the class of the context that initialized Yozio
     */
    void onCallback(Context context, String className, HashMap<String, Object> metaData);
}
