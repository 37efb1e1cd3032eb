// Stand-in for the MoPub SDK's renderer of static native ads (not served by any registry): it
// inflates the ViewBinder's layout and puts the ad's title, text and call to action into it.
// Images are not loaded in this build.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.WeakHashMap;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<StaticNativeAd> {

    private final ViewBinder mViewBinder;
    /** Views already bound, with their looked-up child views; read by subclasses. */
    final WeakHashMap<View, StaticNativeViewHolder> mViewHolderMap = new WeakHashMap<>();

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, StaticNativeAd ad) {
        StaticNativeViewHolder holder = mViewHolderMap.get(view);
        if (holder == null) {
            holder = StaticNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, holder);
        }
        // Only text is set, while MoPub's renderer also loads the main image and adds the privacy
        // information icon.
        setText(holder.titleView, ad.getTitle());
        setText(holder.textView, ad.getText());
        setText(holder.callToActionView, ad.getCallToAction());
        view.setVisibility(View.VISIBLE);
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }
}
