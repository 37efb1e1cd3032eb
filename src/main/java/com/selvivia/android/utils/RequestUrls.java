/*
 * Builds the app's URLs: API and web endpoints come from base URIs read from EnvManager, and
 * support links carry device details in their query. Uri.Builder encodes the path and query values
 * it appends, while the support links are assembled as plain text.
 */
package com.selvivia.android.utils;

import android.net.Uri;
import android.os.Build;

/**
 * a number of utlity methods to build URL requests
 */
public class RequestUrls {

    /**
     * Static and non-final, parsed once when the class loads; a later environment change isn't
     * seen here unless these are reassigned, whereas getSharingUrl reads EnvManager on each call.
     */
    public static Uri apiBaseURL = Uri.parse(EnvManager.getApiURL());
    public static Uri webBaseURL = Uri.parse(EnvManager.getWebUrl());

    public static final String buildLoginUrl(){
        return apiBaseURL.buildUpon().appendPath("users").appendPath("sign_in").build().toString();

    }
    public static final String buildResetPwdUrl(String userName, String phoneNumber){
        // appendQueryParameter encodes the values, so a '+' in a phone number is sent as %2B.
        return apiBaseURL.buildUpon().appendPath("users")
                .appendPath("start_reset_password")
                .appendQueryParameter("username",userName)
                .appendQueryParameter("phone_number",phoneNumber)
                .build().toString();

    }
    public static final String buildTermsOfUseUrl(){
        return webBaseURL.buildUpon().appendPath("app").appendPath("privacy").build().toString();
    }

    public static final String buildSignUpSupportUrl(){

        return buildSupportUrl("http://support.app.example/knowledgebase/topics/60030-sign-up", "sign_in");

    }
    public static final String buildSettingsSupportUrl() {

       return buildSupportUrl("http://support.app.example","in_app");

    }

    public static final String buildBaseSupportUrl() {

        return buildSupportUrl("http://support.app.example","in_app");

    }

    /**
     * Values are appended as plain text without URL encoding; the OS field starts with a space,
     * and ref "in_app" ends the query with "&ref=in_app".
     */
    private static final String buildSupportUrl(String baseUrl, String refType) {

        String androidVersion = Build.VERSION.RELEASE;
        String deviceName = Build.MODEL + " " +  Build.PRODUCT + " " + Build.DEVICE;

        StringBuilder url = new StringBuilder(baseUrl);

        url.append("/?")

                .append("release_number=")
                .append("3.3.1")

                .append("&os=")
                .append(" ")
                .append("Android OS")
                .append(" ")
                .append(androidVersion)

                .append("&device=")
                .append(deviceName)

                .append("&ref=")
                .append(refType);

        return url.toString();

    }


    public static final String buildMoreInfoForPhoneNumberUrl(){
        StringBuilder url = new StringBuilder();
        url.append("http://support.app.example/knowledgebase/articles/403513-why-is-a-phone-number-required");
        return url.toString();
    }

    public static String getSharingUrl(final String slug) {

        // Reads EnvManager on each call: slug "abc" gives the web URL followed by "/i/abc", with
        // the slug appended unencoded.
        return EnvManager.getWebUrl() + "/i/" + slug;
    }

    public static String getProfileSharingUrl(final String username) {

        // %s takes the username as it is, with no encoding.
        String formatString = "http://short.app.example/%s?t=f";

        return String.format(formatString, username);
    }
}
