// Stand-in for the MoPub SDK's static native ad data (not served by any registry). No ads are
// served to this build, so nothing implements it; the renderer reads these values.
package com.mopub.nativeads;

public abstract class StaticNativeAd {

    public abstract String getTitle();

    public abstract String getText();

    public abstract String getCallToAction();

    public abstract String getPrivacyInformationIconClickThroughUrl();
}
