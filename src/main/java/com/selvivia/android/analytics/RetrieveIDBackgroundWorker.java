/*
 * Background job that asks Google Play services for the advertising ID info. It copies the ID and
 * the limit-ad-tracking flag into AdIDManager's static fields and sets WAS_SET.
 */
package com.selvivia.android.analytics;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.selvivia.android.App;
import com.selvivia.android.utils.BackgroundJob;

import java.io.IOException;

public class RetrieveIDBackgroundWorker implements BackgroundJob.BackgroundWorker<Boolean> {

    @Override
    public Boolean doWork() {

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance());
            // A true value means the user limited ad tracking, stored as opted out.
            AdIDManager.IS_OPTED_OUT = adInfo.isLimitAdTrackingEnabled();
            AdIDManager.AD_ID = adInfo.getId();
            AdIDManager.WAS_SET = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Only unavailable or repairable Play services make doWork return false.
            Crashlytics.logException(e);
            return false;
        } catch (GooglePlayServicesRepairableException e) {
            Crashlytics.logException(e);
            return false;
        }

        return true;
    }

    /**
     * The result is ignored; other code reads AdIDManager's fields instead.
     */
    @Override
    public void receiveResult(Boolean success) {

    }

    @Override
    public void onError(Throwable ex) {
        // Exceptions not caught in doWork reach here and are logged to Crashlytics.
        Crashlytics.logException(ex);
    }

}
