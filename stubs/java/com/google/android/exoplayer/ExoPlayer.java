// Stand-in for ExoPlayer r1's player interface (not served by any registry). Only the playback
// states the app compares against are here.
package com.google.android.exoplayer;

public interface ExoPlayer {

    /** Enough media is buffered to play from the current position. */
    int STATE_READY = 4;

    /** Playback reached the end of the media. */
    int STATE_ENDED = 5;
}
