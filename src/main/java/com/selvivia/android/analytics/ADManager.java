/*
 * Tracks three ad-eligibility inputs: account age, a remote banner flag and the number of
 * purchased filters. It combines them into the public BANNER_STATUS and NATIVE_STATUS flags. Each
 * setter stores its input's verdict and marks that input as arrived. checkForFullKeys recomputes
 * the flags only once enough inputs exist, so the flags stay false until then. Changes are
 * announced by posting AdEligabilityChangedEvent on the default EventBus. getTargetingString
 * reports the filter count and the account age in days.
 */
package com.selvivia.android.analytics;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.model.events.AdEligabilityChangedEvent;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.SharedPrefsManager;

import de.greenrobot.event.EventBus;

public class ADManager {

    /**
     * Last count given to setNumberOfFiltersPurchased; it is only reported in getTargetingString,
     * not used for eligibility.
     */
    public static int NUMBER_PURCHASED_FILTERS_2 = 0;

    /**
     * Set once the matching input has arrived; checkForFullKeys waits on these.
     */
    private static boolean IS_SET_AGE = false;
    private static boolean IS_SET_REMOTE = false;
    private static boolean IS_SET_FILTERS = false;

    public static boolean NATIVE_STATUS = false;
    public static boolean BANNER_STATUS = false;

    /**
     * Per-input verdicts, true meaning that input allows ads.
     */
    private static boolean BANNER_KEY_AGE = false;
    private static boolean BANNER_KEY_REMOTE = false;
    private static boolean BANNER_KEY_FILTERS = false;
    public static String ACCOUNT_AGE;

    public static void setAccountAge(String createdAt) {
        // For example, an account 9 days old passes (9 > 8), while one 8 days old does not.
        BANNER_KEY_AGE = isOldEnoughForAds(createdAt);
        IS_SET_AGE = true;
        ACCOUNT_AGE = createdAt;

        if(BANNER_KEY_AGE) {
            // handle the other requirements before setting
            checkForFullKeys();
        } else {
            // A too-young account turns both ad types off at once, even before the other inputs
            // arrive.
            setBannerStatus(false);
            setNativeStatus(false);
        }

        // checkForFullKeys may already have posted the event, so listeners can get it twice from
        // one call.
        EventBus.getDefault().post(new AdEligabilityChangedEvent());
    }

    public static void setRemoteBannerFlag(boolean adsOn) {
        IS_SET_REMOTE = true;
        BANNER_KEY_REMOTE = adsOn;
        // Turning the remote flag off clears only the banner; native status does not depend on
        // this flag.
        if(!BANNER_KEY_REMOTE) {
            setBannerStatus(false);
        } else {
            // handle the other requirements before setting
            checkForFullKeys();
        }

        EventBus.getDefault().post(new AdEligabilityChangedEvent());
    }

    public static void setNumberOfFiltersPurchased(int filters) {
        // more than 2 purchased filters means no ads
        NUMBER_PURCHASED_FILTERS_2 = filters;
        // For example, 3 filters gives filterMet true and BANNER_KEY_FILTERS false, so no ads; 2
        // filters still allows them.
        boolean filterMet = (filters > 2);
        IS_SET_FILTERS = true;
        BANNER_KEY_FILTERS = !filterMet;

        // Unlike the other setters, this posts no event itself; one is posted only if
        // checkForFullKeys finds age and filters both set.
        checkForFullKeys();
    }

    public static void incrementNumberOfFiltersPurchased() {
        // The persisted count is incremented first, and its returned value then drives the same
        // path as setNumberOfFiltersPurchased.
        int numberOfFiltersPurchased = SharedPrefsManager.getInstance(App.getInstance()).incrementNumberOfFiltersPurchased();
        setNumberOfFiltersPurchased(numberOfFiltersPurchased);
    }

    private static void checkForFullKeys() {

        // only set banner ads after all the vars are set
        if(IS_SET_AGE && IS_SET_REMOTE && IS_SET_FILTERS) {
            // Banner ads need all three verdicts true.
            BANNER_STATUS = (BANNER_KEY_REMOTE && BANNER_KEY_FILTERS && BANNER_KEY_AGE);
        }

        // only set native ad status after age and filters are set
        if(IS_SET_AGE && IS_SET_FILTERS) {
            // Native ads ignore the remote flag and need only age and filters.
            NATIVE_STATUS = (BANNER_KEY_FILTERS && BANNER_KEY_AGE);
            EventBus.getDefault().post(new AdEligabilityChangedEvent());
        }
    }

    private static void setBannerStatus(boolean status) {
        BANNER_STATUS = status;
    }

    private static void setNativeStatus(boolean status) {
        NATIVE_STATUS = status;
    }

    private static boolean isOldEnoughForAds(String createAtDate) {
        long numDaysSinceAccountBirth = Date.calculateTimePassedInDays(createAtDate);
        return (numDaysSinceAccountBirth > 8);
    }

    public static String getTargetingString() {
        // Comma-separated key:value pairs; for example, 1 filter and no account age gives a string
        // ending in purchased_filters:1.
        String build = "app_version:3.3.1,app_build:767,purchased_filters:" + NUMBER_PURCHASED_FILTERS_2;
        if(ACCOUNT_AGE != null) {
            try {
                // If the day count throws, the failure is logged to Crashlytics and the string is
                // returned without this field.
                build += ",days_since_account_created:" + Date.calculateTimePassedInDays(ACCOUNT_AGE);
            } catch (Exception e) {
                Crashlytics.log("Failed to parse createdAt date: " + ACCOUNT_AGE);
                Crashlytics.logException(e);
            }
        }
        return build;
    }

}
