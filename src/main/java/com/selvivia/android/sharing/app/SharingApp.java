/*
 * Contract for one share target: its position, label, icon, GIF need and the share action itself.
 */
package com.selvivia.android.sharing.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface SharingApp {
    int getPosition();

    CharSequence getLabel();

    Drawable getIcon();

    boolean requiresGif();

    void share(Context context, String caption);
}
