/*
 * Collects app-wide constants: preference and cookie keys, paging and upload sizes, broadcast
 * actions and status strings, text patterns for hashtags and mentions, input minimums, capture
 * frame rates and time spans in milliseconds. Some fields are not final, so code can reassign them
 * at runtime.
 */
package com.selvivia.android.constant;

public final class GlobalConstants {

    // Service keys
    public static final String AES_PROD_KEY = "YOUR_AES_PROD_KEY";
    public static final String AES_DEV_KEY = "YOUR_AES_DEV_KEY";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    public static final String GCM_PROJECT_KEY = "YOUR_GCM_PROJECT_KEY";

    public static final String USER_PREF_USERID = "userId";
    public static final String COOKIE_KEY = "_selvivia-api_session";

    public static final int PAGE_SIZE = 24;
    public static final int IMAGE_UPLOAD_TIMEOUT = 120000;

    public static final String PHOTO_PRIVATE_ERROR = "\"Private.\"";
    public static final int HTTP_STATUS_403 = 403;
    public static final String EXTRA_STATUS = "com.hyperhyper.selvivia.android.service.extra.STATUS";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_ERROR = "error";
    public static final String BCAST_ACTION_STATUS = "status_action";
    public static final String BCAST_ACTION_REFRESH_FEED = "refresh_feed";
    public static final String BCAST_ACTION_SHOW_PUSH_NOTIFICATION = "pushedRecv";
    public static final String NO_SPACE_ERROR_CODE = "ENOSPC";

    public static final int HI_RES_UPLOAD_TYPE = 5;
    public static final int LOW_RES_UPLOAD_TYPE = 6;
    public static long AD_INFO_MINIMUM_DELAY = 2;

    /**
     * Matches one '#' followed by 1 to 140 characters. Java's \w covers only ASCII word
     * characters, so \p{L} is what lets letters such as é match: "#café2" matches whole.
     */
    public static final String HASHTAG_PATTERN = "((?:#){1}[\\w\\d\\p{L}]{1,140})";
    public static final String AT_MENTIONS_REGEX = "(@[a-zA-Z0-9_]+)";
    public static final int AT_MENTIONS_USER_LIST_HEIGHT = 166;
    public static final int AT_MENTIONS_USER_WIDTH = 125;
    public static final String USER_PREFERENCES = "userPreferences";
    /**
     * Both this and EMPTY_STRING hold a single space character.
     */
    public static final Character EMPTY_CHAR = ' ';
    public static final String EMPTY_STRING = " ";
    public static final String DUMMY_STRING = "                                                                          ";

    public static final String REGISTRATION_CALL = "TTS";
    public static final String REGISTRATION_SMS = "SMS";

    public static final int MIN_PWD_CHARS = 6;
    public static final int MIN_USERNAME_CHARS = 3;

    /**
     * 1/4f is float division and gives 0.25; the fast rate is 0.1.
     */
    public static float SELVIVIA_CAPTURE_FRAME_RATE = 1/4f;
    public static float SELVIVIA_CAPTURE_FAST_FRAME_RATE = 1/10f;
    public static float SELVIVIA_CAPTURE_DEFAULT_FRAME_RATE = 1/4f;
    /**
     * Five is also the band count that ImageFrameSource hard-codes when it splits a strip.
     */
    public static final int SELVIVIA_STRIP_FRAME_COUNT = 5;

    public static final String CAN_CANCEL_STATUS = "can_cancel_status";

    /**
     * 60 * 1000 = 60000 ms. FIVE_MINUTES and ONE_HOUR are computed once when the class loads, so
     * reassigning ONE_MINUTE later does not change them.
     */
    public static long ONE_MINUTE = 60 * 1000L;
    public static long FIVE_MINUTES = 5*ONE_MINUTE;
    public static long ONE_HOUR = 60*ONE_MINUTE;

    public static int ANIM_DURATION = 250;
}
