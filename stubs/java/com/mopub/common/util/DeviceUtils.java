// Stand-in for the MoPub SDK's device helper (not served by any registry).
package com.mopub.common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /** The screen size in pixels, as width (x) and height (y). */
    public static Point getDeviceDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
