/*
 * Takes a one-time snapshot of device, app, network and telephony facts in the constructor and
 * exposes them as fields and, through toMap, as a string map keyed by request parameter names.
 * Platform integer codes are also turned into readable names through three static lookup tables.
 * The device id and phone number are read only when PermissionsUtil reports read-phone-state
 * permission, and stay null otherwise. Nothing is refreshed after construction, so a new instance
 * is needed to see a changed network or SIM state.
 */
package com.prirovel.mobile.verification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;

/**
 * This class obtains information about the Android device the SDK is running on that is needed by the SDK.
 * It caches the underlying Android SDK's return values in order to avoid unnecessary system calls.
 */
@SuppressLint("HardwareIds")
final class DeviceInfo {
    /**
     * These tables map platform integer codes to their constant names. A code missing from a table
     * maps to null, and that null flows into the string fields and toMap.
     */
    private static final HashMap<Integer, String> NETWORK_TYPE_NAMES;
    private static final HashMap<Integer, String> PHONE_TYPE_NAMES;
    private static final HashMap<Integer, String> CONNECTION_TYPE_NAMES;

    /**
     * Raw ConnectivityManager type of the active connection, or -1 when there is none.
     */
    protected int connectionType;
    protected int callState;
    protected int dataState;

    /**
     * Raw TelephonyManager codes, sent as decimal text; their readable names come from the static
     * tables.
     */
    protected int networkType;
    protected String carrier = null;
    /**
     * Mobile country and network codes split from the operator string, or taken from the resource
     * configuration when that string is empty; either may be null.
     */
    protected String mcc = null;
    protected String mnc = null;

    protected String deviceIcc = null;
    protected String devicePhoneNumber = null;

    protected boolean hasDialer;

    protected int simState;

    protected boolean isRoaming;
    protected boolean isSmsCapable;
    protected boolean isVoiceCapable;

    /**
     * Readable forms of connectionType, networkType and phoneType, each set once in the
     * constructor from the static tables.
     */
    protected String connectionTypeString = null;
    protected String networkTypeString = null;
    protected String phoneTypeString = null;

    protected String deviceId = null;
    protected String androidId = null;
    /**
     * Version code read from the package manager, or -1 if it could not be read.
     */
    protected int appVersion;
    protected String appName = null;
    protected String device = null;
    protected String manufacturer = null;
    protected String model = null;
    protected String osBuildNumber = null;
    protected String osVersion = null;
    protected int phoneType;
    protected int platformVersion;

    /**
     * Filled on the first toMap call and returned unchanged afterwards, so later changes to the
     * protected fields do not show up in the map.
     */
    private HashMap<String, String> paramCache;

    static {
        NETWORK_TYPE_NAMES = new HashMap<Integer, String>();

        //noinspection ResourceType
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_1xRTT, "NETWORK_TYPE_1xRTT");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_CDMA, "NETWORK_TYPE_CDMA");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_EDGE, "NETWORK_TYPE_EDGE");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_EHRPD, "NETWORK_TYPE_EHRPD");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "NETWORK_TYPE_EVDO_0");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "NETWORK_TYPE_EVDO_A");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "NETWORK_TYPE_EVDO_B");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_GPRS, "NETWORK_TYPE_GPRS");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_HSDPA, "NETWORK_TYPE_HSDPA");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_HSPA, "NETWORK_TYPE_HSPA");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_HSPAP, "NETWORK_TYPE_HSPAP");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_HSUPA, "NETWORK_TYPE_HSUPA");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_IDEN, "NETWORK_TYPE_IDEN");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_LTE, "NETWORK_TYPE_LTE");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_UMTS, "NETWORK_TYPE_UMTS");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "NETWORK_TYPE_UNKNOWN");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "NETWORK_TYPE_TD_SCDMA");
        NETWORK_TYPE_NAMES.put(TelephonyManager.NETWORK_TYPE_IWLAN, "NETWORK_TYPE_IWLAN");
    }

    static {
        PHONE_TYPE_NAMES = new HashMap<Integer, String>();
        PHONE_TYPE_NAMES.put(TelephonyManager.PHONE_TYPE_NONE, "PHONE_TYPE_NONE");
        PHONE_TYPE_NAMES.put(TelephonyManager.PHONE_TYPE_GSM, "PHONE_TYPE_GSM");
        PHONE_TYPE_NAMES.put(TelephonyManager.PHONE_TYPE_CDMA, "PHONE_TYPE_CDMA");
        PHONE_TYPE_NAMES.put(TelephonyManager.PHONE_TYPE_SIP, "PHONE_TYPE_SIP");
    }

    static {
        CONNECTION_TYPE_NAMES = new HashMap<Integer, String>();
        // -1 is used when there is no active network.
        CONNECTION_TYPE_NAMES.put(-1, "TYPE_UNKNOWN");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE, "TYPE_MOBILE");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_WIFI, "TYPE_WIFI");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE_MMS, "TYPE_MOBILE_MMS");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE_SUPL, "TYPE_MOBILE_SUPL");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE_DUN, "TYPE_MOBILE_DUN");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE_HIPRI, "TYPE_MOBILE_HIPRI");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_WIMAX, "TYPE_WIMAX");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_BLUETOOTH, "TYPE_BLUETOOTH");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_DUMMY, "TYPE_DUMMY");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_ETHERNET, "TYPE_ETHERNET");
        CONNECTION_TYPE_NAMES.put(ConnectivityManager.TYPE_VPN, "TYPE_MOBILE");
    }

    /**
     * Queries Build, secure settings, ConnectivityManager and TelephonyManager in turn; the app
     * name and version come from the context's own package.
     */
    protected DeviceInfo(Context context) {
        TelephonyManager telephonyManager;
        NetworkInfo connectionInfo;
        ConnectivityManager cm;

        // Get various generic fields.
        model = Build.MODEL;
        device = Build.DEVICE;
        manufacturer = Build.MANUFACTURER;
        osBuildNumber = Build.DISPLAY;
        osVersion = Build.VERSION.RELEASE;
        platformVersion = Build.VERSION.SDK_INT;
        // ANDROID_ID from secure settings is read without any permission check, unlike deviceId
        // below.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        appName = context.getPackageName();
        appVersion = getVersionCode(context);

        // Get connection info and related data.
        cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        connectionInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and -1 then selects the
        // TYPE_UNKNOWN name.
        connectionType = connectionInfo != null ? connectionInfo.getType() : -1;
        connectionTypeString = CONNECTION_TYPE_NAMES.get(connectionType);

        // Get related telephony info.
        telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        callState = telephonyManager.getCallState();
        dataState = telephonyManager.getDataState();
        carrier = telephonyManager.getNetworkOperatorName();
        String mccmnc = telephonyManager.getNetworkOperator();
        // The operator string is the MCC followed by the MNC. For example, "12345" gives mcc "123"
        // and mnc "45", while a string of three or fewer characters is taken as the MCC alone.
        if ((mccmnc != null) && (!mccmnc.isEmpty())) {
            if (mccmnc.length() > 3) {
                mcc = mccmnc.substring(0, 3);
                mnc = mccmnc.substring(3);
            } else {
                mcc = mccmnc;
                mnc = null;
            }
        } else {
            // Falls back to the MCC and MNC in the resource configuration, where 0 means undefined
            // and is stored as null.
            int newMcc = context.getResources().getConfiguration().mcc;
            int newMnc = context.getResources().getConfiguration().mnc;
            if (newMcc == 0) {
                mcc = null;
            } else {
                mcc = Integer.toString(newMcc);
            }
            if (newMnc == 0) {
                mnc = null;
            } else if (newMnc == 65535) {
                // The configuration reports a real MNC of zero as 65535 (Configuration.MNC_ZERO)
                // to tell it apart from undefined, so it is sent as "00".
                mnc = "00";
            } else {
                mnc = Integer.toString(newMnc);
            }
        }

        isRoaming = telephonyManager.isNetworkRoaming();
        // isSmsCapable and isVoiceCapable are called only on API level 22 and above; on older
        // levels both are assumed true.
        if (Build.VERSION.SDK_INT >= 22) {
            isSmsCapable = telephonyManager.isSmsCapable();
            isVoiceCapable = telephonyManager.isVoiceCapable();
        } else {
            isSmsCapable = true;
            isVoiceCapable = true;
        }


        networkType = telephonyManager.getNetworkType();
        networkTypeString = NETWORK_TYPE_NAMES.get(networkType);
        phoneType = telephonyManager.getPhoneType();
        phoneTypeString = PHONE_TYPE_NAMES.get(phoneType);
        simState = telephonyManager.getSimState();

        // Get phone number only if we have been granted permission to read phone state.
        if (PermissionsUtil.hasReadPhoneStatePermission(context)) {
            deviceId = telephonyManager.getDeviceId();

            // Get phone number from telephony SDK if we have permission to read phone state.
            PhoneNumberUtils pnUtils = new PhoneNumberUtils(telephonyManager);
            // The country code and regional number are set only when PhoneNumberUtils finds a
            // number on the device; otherwise both stay null.
            if (pnUtils.deviceHasPhoneNumber()) {
                deviceIcc = pnUtils.getCountryCode();
                devicePhoneNumber = pnUtils.getRegionalPhoneNumber();
            }
        }

        hasDialer = hasDialerApp(context);
    }

    /**
     * Create an Intent to call the phone app to see if we have a default dialer which can be used to
     * validate our phone number.
     *
     * @return Boolean indicating whether we have a default phone dialer which can make Intent.ACTION_DIAL calls.
     */
    @SuppressWarnings ("SimplifiableIfStatement")
    private static Boolean hasDialerApp(Context context) {
        // Check to see if there's an app that can handle this call.
        try {
            // Try to create a valid dial intent and get a list of handlers for it.
            PackageManager packageManager = context.getPackageManager();
            // Any tel: URI works here, since only whether an activity resolves it matters.
            // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category,
            // as a plain startActivity would need.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:3334444"));
            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Return true if we found an app which can receive the intent.
            return (info != null);
        } catch (Exception ex) {
            // Any failure during the lookup counts as having no dialer.
            return false;
        }
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the versionCode of this app's own package; any exception, such as
            // NameNotFoundException, falls through to -1.
            return packageInfo.versionCode;
        } catch (Exception ex) {
            // Do nothing - just return -1.
        }

        return -1;
    }

    /**
     * Returns a map of the current values of all of the fields in this object.
     *
     * @return a map containing this object's field names as keys and the field contents as values, with
     * any non-String field values converted to Strings.
     */
    @SuppressWarnings("ConstantConditions")
    protected final HashMap<String, String> toMap() {
        // Built once; the map itself is returned, not a copy, so a caller that modifies it changes
        // what later calls see.
        if (paramCache == null) {
            paramCache = new HashMap<String, String>();

            // Values may be null, for example when permission was missing, and HashMap stores null
            // values as given.
            paramCache.put("android_id", androidId);
            paramCache.put("app_name", appName);
            // Numbers and booleans become decimal or "true"/"false" text; for example, an
            // appVersion of -1 is sent as "-1".
            paramCache.put("app_version", Integer.toString(appVersion));
            paramCache.put("call_state", Integer.toString(callState));
            paramCache.put("carrier", carrier);
            paramCache.put("mcc", mcc);
            paramCache.put("mnc", mnc);
            paramCache.put("data_state", Integer.toString(dataState));
            paramCache.put("connection_type", Integer.toString(connectionType));
            paramCache.put("device_icc", deviceIcc);
            paramCache.put("device", device);
            paramCache.put("device_id", deviceId);
            paramCache.put("device_phone_number", devicePhoneNumber);
            paramCache.put("has_dialer", Boolean.toString(hasDialer));
            paramCache.put("is_roaming", Boolean.toString(isRoaming));
            paramCache.put("is_sms_capable", Boolean.toString(isSmsCapable));
            paramCache.put("is_voice_capable", Boolean.toString(isVoiceCapable));
            paramCache.put("manufacturer", manufacturer);
            paramCache.put("model", model);
            paramCache.put("network_type", Integer.toString(networkType));
            paramCache.put("os_build_number", osBuildNumber);
            paramCache.put("os_version", osVersion);
            paramCache.put("phone_type", Integer.toString(phoneType));
            paramCache.put("platform_version", Integer.toString(platformVersion));
            paramCache.put("sim_state", Integer.toString(simState));

            // Create build-specific values.
            paramCache.put("network_type_string", networkTypeString);
            // This entry and its two neighbours hold readable names; SubmitApi's forwarded key
            // list contains none of them.
            paramCache.put("phone_type_string", phoneTypeString);
            paramCache.put("connection_type_string", connectionTypeString);
        }

        return paramCache;
    }
}
