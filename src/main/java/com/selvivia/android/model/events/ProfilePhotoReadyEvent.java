/*
 * Pairs a decoded bitmap with the url it came from and the id that receivers match on.
 */
package com.selvivia.android.model.events;

import android.graphics.Bitmap;

/**
 * Posted when a profile photo bitmap is ready; receivers match it by profileSelviviaId.
 */
public class ProfilePhotoReadyEvent {

    public String url;
    public Bitmap thePhoto;
    public long profileSelviviaId;

}
