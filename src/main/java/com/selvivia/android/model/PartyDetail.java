/*
 * Gson fills photos from the response; the array stays null when the key is absent.
 */
package com.selvivia.android.model;

/**
 * One page of a party's photos.
 */
public class PartyDetail {

    private PhotoA[] photos;

    public PhotoA[] getPhotos() {
        return photos;
    }
}
