/*
 * Keeps one lazily created manager that holds the application context, and through it one lazily
 * loaded typeface. Both creations are synchronized, so concurrent first calls build a single
 * instance. createDefaultTypeface bypasses the cache and reads the asset again on every call.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's font from assets. The view widgets share one cached typeface; encoders that draw
 * on their own threads create a fresh one each time.
 */
public class TypefaceManager {

    /** The app's font, under src/main/assets. */
    public static final String DEFAULT_FONT_ASSET = "fonts/selvivia.ttf";

    private static TypefaceManager sInstance;

    private final Context mAppContext;
    private Typeface mDefaultTypeface;

    private TypefaceManager(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized TypefaceManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so the singleton does not
            // hold on to an activity.
            sInstance = new TypefaceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The shared typeface, loaded on first use.
     */
    public synchronized Typeface getDefaultTypeface() {
        if (mDefaultTypeface == null) {
            mDefaultTypeface = createDefaultTypeface();
        }
        return mDefaultTypeface;
    }

    /**
     * A new typeface read from the font asset.
     */
    public Typeface createDefaultTypeface() {
        // Reads and parses the font file on every call. Callers that want the shared instance use
        // getDefaultTypeface.
        return Typeface.createFromAsset(mAppContext.getAssets(), DEFAULT_FONT_ASSET);
    }
}
