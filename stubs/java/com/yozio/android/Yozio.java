// Stand-in for the Yozio attribution SDK (not served by any registry): a small working
// replacement that keeps install attribution on the device. The values come from the Play
// install referrer (see YozioReferrerReceiver, which the app manifest must register for
// com.android.vending.INSTALL_REFERRER) and are kept in SharedPreferences. On the first
// initialize after an install, the class named by the application meta-data
// "YozioNewInstallMetaDataCallback" (a YozioMetaDataCallbackable), if any, is called once.
package com.yozio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;
import java.util.Map;

public class Yozio {

    static final String TAG = "Yozio";
    static final String PREFS = "yozio_install_attribution";
    static final String META_PREFIX = "meta.";
    private static final String NEW_INSTALL_DONE = "new_install_callback_done";
    static final String CALLBACK_META_DATA_KEY = "YozioNewInstallMetaDataCallback";

    public static void initialize(Context context) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        SharedPreferences prefs = prefs(appContext);
        if (prefs.getBoolean(NEW_INSTALL_DONE, false)) {
            return;
        }
        prefs.edit().putBoolean(NEW_INSTALL_DONE, true).apply();

        final YozioMetaDataCallbackable callback = newInstallCallback(appContext);
        if (callback == null) {
            return;
        }
        final String className = context.getClass().getName();
        final HashMap<String, Object> metaData = getInstallMetaDataAsHash(appContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(appContext, className, metaData);
            }
        });
    }

    /** The attribution values stored for this install; empty when none are known. */
    public static HashMap<String, Object> getInstallMetaDataAsHash(Context context) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (e.getKey().startsWith(META_PREFIX)) {
                result.put(e.getKey().substring(META_PREFIX.length()), e.getValue());
            }
        }
        return result;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static YozioMetaDataCallbackable newInstallCallback(Context context) {
        String name = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            name = metaData == null ? null : metaData.getString(CALLBACK_META_DATA_KEY);
            if (name == null) {
                return null;
            }
            return (YozioMetaDataCallbackable) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "Cannot create the new-install callback " + name, e);
            return null;
        }
    }
}
