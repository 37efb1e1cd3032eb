/*
 * Plain data holder describing one stored audio recording and the user it belongs to.
 */
package com.selvivia.android.model.server.responses;

public class AudioRecording {

    public long id;
    public String url;
    public String format;
    /**
     * Typed as float here, while the creation response stores the same length as a double.
     */
    public float length;
    public String created_at;
    public long user_id;

}
