/*
 * Carries a user's profile in two roles. Gson fills it from the server, and ORMLite stores one row
 * per user in the Profile table with user_id as the key. The PhotoA and the audio recording are
 * not columns. After a database read, photo stays null until setPhoto is called, and
 * audio_recording stays null.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.model.server.responses.AudioRecording;

/**
 * A user's profile: the profile photo, link, audio recording and notification settings. Stored
 * in the Profile table with one row per user, keyed by the user id (column user_id); the photo is
 * stored in the PhotoA table and attached again by photoId.
 */
@DatabaseTable(tableName = "Profile")
public class Profile {

    @SerializedName("user_id")
    @DatabaseField(id = true, columnName = "user_id")
    private long userId;

    @SerializedName("photo_id")
    @DatabaseField
    private long photoId;

    @DatabaseField
    private String link;

    @DatabaseField
    public int notification_settings;

    public AudioRecording audio_recording;

    private PhotoA photo;

    /**
     * Links the profile to its user; the row key becomes the user's id.
     */
    public void setUser(User user) {
        // user must not be null; its id replaces any user id that Gson set.
        this.userId = user.getId();
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public PhotoA getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoA photo) {
        this.photo = photo;
    }

    public String getLink() {
        return link;
    }
}
