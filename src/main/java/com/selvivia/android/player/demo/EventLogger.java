/*
 * Logs a player's state changes, errors, buffering and info codes with a timestamp relative to a
 * session start. It implements all three of the player's listener interfaces, so one instance can
 * be registered for each; startSession() sets the zero point that every later stamp is measured
 * from.
 */
package com.selvivia.android.player.demo;

import android.os.SystemClock;
import android.util.Log;

import com.selvivia.android.player.demo.player.DemoPlayer;

/**
 * Writes what a DemoPlayer reports to the log, each line stamped with the seconds since
 * startSession().
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Stays 0 until startSession(), so stamps logged before it count from device boot.
     */
    private long mSessionStartMs;

    public void startSession() {
        mSessionStartMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0.00]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Example line: "state [1.50, true, R]" for a ready player 1500 ms into the session with
        // play-when-ready set.
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", "
                + getStateString(playbackState) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // This line carries no session time, unlike the others.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Logged at verbose level, as buffering updates can be frequent.
        Log.v(TAG, "buffered [" + getSessionTime() + ", " + percent + "%]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTime() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onInternalError(String where, Exception e) {
        Log.e(TAG, "internalError [" + getSessionTime() + ", " + where + "]", e);
    }

    private String getSessionTime() {
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        return String.format(java.util.Locale.US, "%.2f",
                (SystemClock.elapsedRealtime() - mSessionStartMs) / 1000f);
    }

    private static String getStateString(int state) {
        // A single letter per state keeps the state lines short; an unknown value prints "?".
        switch (state) {
            case DemoPlayer.STATE_IDLE:
                return "I";
            case DemoPlayer.STATE_PREPARING:
                return "P";
            case DemoPlayer.STATE_BUFFERING:
                return "B";
            case DemoPlayer.STATE_READY:
                return "R";
            case DemoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }
}
