package com.selvivia.android.utils;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Answers what differs between devices and Android versions.
 */
public class CompatUtil {

    /**
     * URL-encodes a value for a query or path, in UTF-8.
     */
    public static String encodeString(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Before Lollipop, TLS 1.1 and 1.2 are supported but not enabled by default.
     */
    public static boolean needsTLSFixAttempt() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * An eighth of the memory this process may use, in bytes, for the bitmap cache.
     */
    public static int inMemoryCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }
}
