// Stand-in for the MoPub SDK's ad renderer contract (not served by any registry).
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface MoPubAdRenderer<T extends StaticNativeAd> {

    View createAdView(Context context, ViewGroup parent);

    void renderAdView(View view, T ad);
}
