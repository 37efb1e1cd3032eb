/*
 * Builds and fills native ad views whose main image spans the full device width at a 1200:627
 * aspect ratio, and counts ad impressions on each render. createAdView inflates and sizes the
 * layout; renderAdView then logs the impression, binds the ad through the parent renderer, and
 * sets its own click handler on the privacy icon.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.DeviceUtils;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;

public class CustomTrackingNativeAdRenderer extends MoPubStaticNativeAdRenderer {

    public CustomTrackingNativeAdRenderer(@NonNull final ViewBinder viewBinder) {
        super(viewBinder);
    }

    @Override
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
         View v = super.createAdView(context, parent);
        View image = v.findViewById(R.id.ad_image);
        ViewGroup.LayoutParams p = image.getLayoutParams();
        p.width = DeviceUtils.getDeviceDimensions(context).x;
        // Height follows the 1200:627 ratio from the screen width, truncated to int; a 1080 px
        // width gives 1080 * 627 / 1200 = 564.3, so 564.
        p.height = (int)(DeviceUtils.getDeviceDimensions(context).x * 627 / 1200f);
        image.setLayoutParams(p);
        return v;
    }

    @Override
    public void renderAdView(@NonNull final View view,
            @NonNull final StaticNativeAd staticNativeAd) {

        // Counted on every render call, so re-rendering a recycled view counts again.
        HHAnalytics.incrementSuperProperty("Ad Impressions", 1);
        HHAnalytics.incrementUserProperty("Ad Impressions", 1);
        App.AD_SEEN = true;

        // The parent binds the ad first; the listener set afterwards is the one left on the
        // privacy icon.
        super.renderAdView(view, staticNativeAd);

        // Do privacy information icon custom tracking.
        final StaticNativeViewHolder holder = mViewHolderMap.get(view);
        final View privacyInformationIconImageView = view.findViewById(R.id.native_ad_privacy_information_icon_image);
        privacyInformationIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is built on each click and opens the ad's privacy URL.
                new UrlHandler.Builder()
                        .withSupportedUrlActions(
                                UrlAction.IGNORE_ABOUT_SCHEME,
                                UrlAction.OPEN_NATIVE_BROWSER,
                                UrlAction.OPEN_IN_APP_BROWSER,
                                UrlAction.HANDLE_SHARE_TWEET,
                                UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
                                UrlAction.FOLLOW_DEEP_LINK)
                        .build()
                        .handleUrl(view.getContext(), staticNativeAd.getPrivacyInformationIconClickThroughUrl());
            }
        });
    }
}
