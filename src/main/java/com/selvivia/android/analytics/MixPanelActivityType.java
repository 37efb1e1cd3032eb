/*
 * String constants whose values are identical to their own names.
 */
package com.selvivia.android.analytics;

/**
 * Holds only constants, with no state or methods.
 */
public class MixPanelActivityType {

    /**
     * Callers that compare or log these values see the same text as the constant names.
     */
    public static final String HHSaveVideoActivityType = "HHSaveVideoActivityType";
    public static final String UIActivityTypePostToTwitter = "UIActivityTypePostToTwitter";
    public static final String UIActivityTypePostToFacebook = "UIActivityTypePostToFacebook";
    public static final String UIActivityTypeMail = "UIActivityTypeMail";
    public static final String UIActivityTypeMessage = "UIActivityTypeMessage";
    public static final String PHShareToTumblrActivityType = "PHShareToTumblrActivityType";
    public static final String PHShareToFacebookActivityType = "PHShareToFacebookActivityType";
    public static final String HHSaveToInstagramActivityType = "HHSaveToInstagramActivityType";
    public static final String HHPasteboardActivityType = "HHPasteboardActivityType";
    public static final String HHSaveToVineActivityType = "HHSaveToVineActivityType";

}
