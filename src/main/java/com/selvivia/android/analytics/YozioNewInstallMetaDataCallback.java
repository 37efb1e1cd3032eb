package com.selvivia.android.analytics;

import android.content.Context;

import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

public class YozioNewInstallMetaDataCallback implements YozioMetaDataCallbackable {

    // Yozio meta data key names
    public static final String YOZIO_SOURCE_KEY = "src";
    public static final String YOZIO_USER_KEY = "u";

    @Override
    public void onCallback(Context context, String className, HashMap<String, Object> metaData) {

        // The metaData argument is not read; the referral values come from the stored install
        // metadata instead.
        HashMap<String, Object> params = Yozio.getInstallMetaDataAsHash(context);
        // A missing key gives null, which is passed on as the property value.
        String referralSource = (String) params.get(YOZIO_SOURCE_KEY);
        String referralUser = (String) params.get(YOZIO_USER_KEY);

        // Set the referral information as super properties
        // however, these will only be registered if they have not
        // been previously set
        HHAnalytics.registerSuperPropertyOnce("Referral Source", referralSource);
        HHAnalytics.registerSuperPropertyOnce("Referral User", referralUser);
        // Marked pending here, on the first callback only if the property was never set.
        HHAnalytics.setSharedPropertyOnce("Referral Status", "xPending");
    }
}
