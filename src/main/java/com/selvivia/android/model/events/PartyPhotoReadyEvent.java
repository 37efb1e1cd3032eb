/*
 * Pairs a decoded bitmap with its url and party id; isThumb says whether the bitmap is a
 * thumbnail.
 */
package com.selvivia.android.model.events;

import android.graphics.Bitmap;

/**
 * Posted when a party photo bitmap is ready; receivers match it by partySelviviaId.
 */
public class PartyPhotoReadyEvent {

    public String url;
    public Bitmap thePhoto;
    public long partySelviviaId;
    public boolean isThumb;

}
