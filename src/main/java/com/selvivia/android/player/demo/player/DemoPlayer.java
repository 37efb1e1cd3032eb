/*
 * Drives one MediaPlayer through build, asynchronous prepare, playback and release, and turns its
 * callbacks into a small state model of five states plus a play-when-ready flag. prepare() gets
 * the player from ExtractorRendererBuilder and registers this object for all of its callbacks;
 * every callback first checks that it comes from the current player. State changes go out through
 * reportStateIfChanged, which remembers the last pair reported and so sends each distinct change
 * once. Errors go to the internal-error listener with their origin and then to every Listener.
 * Surface, volume and play-when-ready are stored, so they can be set before or after the player
 * exists.
 */
package com.selvivia.android.player.demo.player;

import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one video onto a Surface through android.media.MediaPlayer and reports its state
 * (preparing, buffering, ready, ended) to listeners; also keeps the sound on or muted. Callbacks
 * arrive on the thread that called prepare(), which must have a Looper.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * EventLogger switches over all five state values, which compiles only while they stay
     * distinct.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = ExoPlayer.STATE_READY;
    public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

    /** Returned by getDuration() while the duration is not known. */
    public static final long UNKNOWN_TIME = -1;

    /**
     * Told about every change of state or of the play-when-ready flag, about errors and about the
     * video size.
     */
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Diagnostic reports from the media player: buffering progress and info codes.
     */
    public interface InfoListener {
        void onBufferingUpdate(int percent);

        void onInfo(int what, int extra);
    }

    /**
     * Errors with where they happened ("source" or "playback"); Listener.onError gets them too.
     */
    public interface InternalErrorListener {
        void onInternalError(String where, Exception e);
    }

    private final ExtractorRendererBuilder mRendererBuilder;
    /**
     * Copy-on-write, so a listener can add listeners or call release() during a callback without
     * disturbing the loop that is calling it.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private InfoListener mInfoListener;
    private InternalErrorListener mInternalErrorListener;

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * True only between onPrepared and an error or release; position, duration and start/pause
     * depend on it.
     */
    private boolean mPrepared;
    private boolean mPlayWhenReady;
    private boolean mAudioOn = true;
    private int mState = STATE_IDLE;
    /**
     * The last pair sent to listeners; both start as the initial state, so setting play-when-ready
     * to false while idle reports nothing.
     */
    private boolean mLastReportedPlayWhenReady;
    private int mLastReportedState = STATE_IDLE;

    public DemoPlayer(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    /**
     * Opens the source and starts preparing it in the background; a second call while a player
     * exists does nothing.
     */
    public void prepare() {
        // Building fails before this field is set, so a failed build leaves it null and a later
        // prepare() tries again.
        if (mMediaPlayer != null) {
            return;
        }
        try {
            mMediaPlayer = mRendererBuilder.build();
        } catch (IOException | RuntimeException e) {
            // Reported with the origin "source"; the state stays idle.
            mMediaPlayer = null;
            reportError("source", e);
            return;
        }
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        // Applies a surface given before the player existed.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        applyVolume();
        mState = STATE_PREPARING;
        // Listeners hear PREPARING before prepareAsync() starts.
        reportStateIfChanged();
        // A listener may have called release() inside the state callback above, which clears the
        // player; preparing it then would fail.
        if (mMediaPlayer == null) {
            return;
        }
        try {
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            // The state stays PREPARING after this error.
            reportError("source", e);
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        // Before the video is prepared only the flag is stored, and onPrepared starts playback;
        // once ended, start() is not called again here.
        if (mMediaPlayer != null && mPrepared && mState != STATE_ENDED) {
            if (playWhenReady) {
                mMediaPlayer.start();
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
        // Reports a flag change even when nothing was started or paused, e.g. while still
        // preparing.
        reportStateIfChanged();
    }

    public void setAudioOn(boolean audioOn) {
        mAudioOn = audioOn;
        applyVolume();
    }

    public boolean isAudioOn() {
        return mAudioOn;
    }

    /**
     * Mutes or unmutes and returns the new state: true when the sound is now on.
     */
    public boolean toggleAudio() {
        setAudioOn(!mAudioOn);
        return mAudioOn;
    }

    /** Position in milliseconds; 0 before the video is prepared. */
    public long getCurrentPosition() {
        // Both checks are needed: the player exists during preparation but has no position to read
        // until prepared.
        if (mMediaPlayer == null || !mPrepared) {
            return 0;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    /** Duration in milliseconds, or UNKNOWN_TIME until the video is prepared. */
    public long getDuration() {
        if (mMediaPlayer == null || !mPrepared) {
            return UNKNOWN_TIME;
        }
        int duration = mMediaPlayer.getDuration();
        // A negative duration from MediaPlayer (such as for a live stream) maps to UNKNOWN_TIME;
        // the int is widened to long.
        return duration < 0 ? UNKNOWN_TIME : duration;
    }

    /**
     * Frees the media player; later calls on this object report nothing. Safe from a listener
     * callback.
     */
    public void release() {
        if (mMediaPlayer != null) {
            // Callbacks still queued for the released player are then ignored, because their
            // player no longer equals the null field.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mSurface = null;
        mState = STATE_IDLE;
        // The audio and play-when-ready settings and the last reported pair survive release.
        mListeners.clear();
        mInfoListener = null;
        mInternalErrorListener = null;
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            // Muting sets both channels to 0 rather than pausing, so the position keeps advancing.
            float volume = mAudioOn ? 1f : 0f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    private void reportStateIfChanged() {
        // Example: onInfo sending BUFFERING_END while already READY with an unchanged flag reports
        // nothing.
        if (mState == mLastReportedState && mPlayWhenReady == mLastReportedPlayWhenReady) {
            return;
        }
        mLastReportedState = mState;
        mLastReportedPlayWhenReady = mPlayWhenReady;
        for (Listener listener : mListeners) {
            listener.onStateChanged(mPlayWhenReady, mState);
        }
    }

    private void reportError(String where, Exception e) {
        // The internal-error listener hears it first, with where it happened.
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onInternalError(where, e);
        }
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mMediaPlayer) {
            return;
        }
        mPrepared = true;
        // Volume is set again once prepared, as the player is now fully set up.
        applyVolume();
        if (mPlayWhenReady) {
            mp.start();
        }
        mState = STATE_READY;
        reportStateIfChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mMediaPlayer) {
            return;
        }
        mState = STATE_ENDED;
        reportStateIfChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != mMediaPlayer) {
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }
        mState = STATE_IDLE;
        mPrepared = false;
        // The numeric what/extra codes become the message of an IOException, so all listeners get
        // one exception type.
        reportError("playback", new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != mMediaPlayer) {
            // False tells MediaPlayer the info was not consumed here.
            return false;
        }
        if (mInfoListener != null) {
            // Every info code from the current player reaches the info listener, before any state
            // change it causes.
            mInfoListener.onInfo(what, extra);
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mState = STATE_BUFFERING;
            reportStateIfChanged();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mPrepared) {
            mState = STATE_READY;
            reportStateIfChanged();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == mMediaPlayer && mInfoListener != null) {
            mInfoListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp != mMediaPlayer) {
            return;
        }
        for (Listener listener : mListeners) {
            // MediaPlayer reports no rotation or pixel aspect, so a rotation of 0 and square
            // pixels are passed on.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }
}
