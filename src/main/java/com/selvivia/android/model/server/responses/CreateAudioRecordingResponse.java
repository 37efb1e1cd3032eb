/*
 * Data returned when an audio recording is created; beyond the fields of AudioRecording it also
 * carries an upload_url.
 */
package com.selvivia.android.model.server.responses;

public class CreateAudioRecordingResponse {

    public long id;
    public String url;
    public String upload_url;
    public String format;
    public double length;
    public String created_at;
    public long user_id;

}
