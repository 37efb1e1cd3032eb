/*
 * Maps request parameter names to their maximum lengths, which the API classes use to truncate
 * forwarded values before sending.
 */
package com.prirovel.mobile.verification;

import java.util.HashMap;

/**
 * This class stores the maximum lengths of various user-settable parameters.
 */
final class ParamLimits {
    private static final HashMap<String, Integer>maxLengths;

    static {
        maxLengths = new HashMap<String, Integer>();
        maxLengths.put("app_name", 64);
        maxLengths.put("app_version", 8);
        maxLengths.put("carrier", 32);
        maxLengths.put("mcc", 3);
        maxLengths.put("mnc", 3);
        maxLengths.put("device", 64);
        maxLengths.put("device_icc", 3);
        maxLengths.put("device_id", 16);
        maxLengths.put("device_phone_number", 32);
        maxLengths.put("initiate_id", 36);
        maxLengths.put("manufacturer", 64);
        maxLengths.put("model", 64);
        maxLengths.put("os_build_number", 32);
        maxLengths.put("os_version", 8);
        maxLengths.put("phone_number", 32);
        maxLengths.put("platform_version", 8);
        maxLengths.put("jwt", 512);
        maxLengths.put("mv_sdk_version", 16);
        maxLengths.put("session_id", 64);
        maxLengths.put("signal_wait_time_ms", 16);
        maxLengths.put("start_id", 36);
    }

    /**
     * Callers must check hasMaxLength first: for an unlisted key the map returns null, and
     * unboxing that to int throws NullPointerException.
     */
    static int getMaxLength(String key) {
        return maxLengths.get(key);
    }

    /**
     * Returns false for any key not listed above; in that case the callers shown pass the value
     * through unchanged.
     */
    static boolean hasMaxLength(String key) {
        return maxLengths.containsKey(key);
    }
}
