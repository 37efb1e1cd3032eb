// Stand-in for the MoPub SDK's loaded native ad (not served by any registry): ad data paired
// with the renderer that shows it. No ads are served to this build, so none is ever loaded.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAd {

    private final MoPubAdRenderer<StaticNativeAd> renderer;
    private final StaticNativeAd ad;

    public NativeAd(MoPubAdRenderer<StaticNativeAd> renderer, StaticNativeAd ad) {
        this.renderer = renderer;
        this.ad = ad;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    public void renderAdView(View view) {
        renderer.renderAdView(view, ad);
    }

    /** Impression and click tracking would start here; nothing is tracked in this build. */
    public void prepare(View view) {
    }
}
