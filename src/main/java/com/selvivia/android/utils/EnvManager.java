/*
 * Reads the server settings from JVM system properties on every call and caches nothing, so a
 * property set at runtime takes effect on the next call.
 */
package com.selvivia.android.utils;

/**
 * Tells which server environment the app talks to. The API and web URLs come from a setting (the
 * system properties selvivia.api.url and selvivia.web.url) and fall back to production; the
 * environment key that the code hash is salted with comes from selvivia.env.key.
 */
public class EnvManager {

    public static final String PRODUCTION_API_URL = "https://api.selvivia.example/";
    public static final String PRODUCTION_WEB_URL = "https://selvivia.example";
    public static final String API_URL_PROPERTY = "selvivia.api.url";
    public static final String WEB_URL_PROPERTY = "selvivia.web.url";

    public static String getApiURL() {
        return System.getProperty(API_URL_PROPERTY, PRODUCTION_API_URL);
    }

    public static String getWebUrl() {
        return System.getProperty(WEB_URL_PROPERTY, PRODUCTION_WEB_URL);
    }

    public static String getAESKey() {
        return System.getProperty("selvivia.env.key", "");
    }

    /**
     * Compares the strings exactly. A setting that points at the production server but is written
     * differently counts as not production, while no setting at all counts as production.
     */
    public static boolean isProduction() {
        return PRODUCTION_API_URL.equals(getApiURL());
    }
}
