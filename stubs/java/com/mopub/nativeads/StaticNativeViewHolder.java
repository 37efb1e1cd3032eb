// Stand-in for the MoPub SDK's cached views of one ad layout (not served by any registry).
package com.mopub.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class StaticNativeViewHolder {

    View mainView;
    TextView titleView;
    TextView textView;
    TextView callToActionView;
    ImageView mainImageView;

    static StaticNativeViewHolder fromViewBinder(View view, ViewBinder binder) {
        StaticNativeViewHolder holder = new StaticNativeViewHolder();
        holder.mainView = view;
        holder.titleView = find(view, binder.titleId, TextView.class);
        holder.textView = find(view, binder.textId, TextView.class);
        holder.callToActionView = find(view, binder.callToActionId, TextView.class);
        holder.mainImageView = find(view, binder.mainImageId, ImageView.class);
        return holder;
    }

    private static <V> V find(View root, int id, Class<V> type) {
        if (id == 0) {
            return null;
        }
        View v = root.findViewById(id);
        // A view of the wrong type nulls only that field, while MoPub's holder drops every view
        // when a cast fails.
        return type.isInstance(v) ? type.cast(v) : null;
    }
}
