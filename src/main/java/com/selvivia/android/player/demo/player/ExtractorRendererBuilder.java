/*
 * Builds a fresh MediaPlayer pointed at one URI each time build() is called, sending a User-Agent
 * header when one was given. DemoPlayer calls it once per prepare() and owns the result from then
 * on.
 */
package com.selvivia.android.player.demo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Says where a DemoPlayer reads its video from: a local file or an http(s) URL, fetched with the
 * given user agent.
 */
public class ExtractorRendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        // The application context is kept when there is one, so a builder held by a player does
        // not keep an Activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    /**
     * Returns a new MediaPlayer with the data source set; the caller prepares and releases it.
     */
    MediaPlayer build() throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // An empty header map is passed when there is no user agent.
        Map<String, String> headers = new HashMap<>();
        if (mUserAgent != null) {
            headers.put("User-Agent", mUserAgent);
        }
        try {
            mediaPlayer.setDataSource(mContext, mUri, headers);
        } catch (IOException | RuntimeException e) {
            // A player whose data source could not be set is released before the exception is
            // rethrown, so nothing is left to the caller to free.
            mediaPlayer.release();
            // The rethrow keeps the original exception type, which DemoPlayer reports with the
            // origin "source".
            throw e;
        }
        return mediaPlayer;
    }
}
