/*
 * Gson writes length as a double, so fractional durations are kept.
 */
package com.selvivia.android.model.server.requests;

/**
 * Body of POST audio_recordings: {"length":...}, the recording's duration as the player gives it.
 */
public class CreateAudioRecordingRequest {

    public double length;

}
