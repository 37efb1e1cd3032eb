/*
 * Binds a UserResponse to a SelviviaImage: the username becomes the tag text, and the chosen
 * avatar URL goes to animate with an empty string and 0 as they stand.
 */
package com.selvivia.android.ui.widget.Contacts;

import android.content.Context;

import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.ui.widget.SelviviaImage;

/**
 * One contact in a contact row: the user's avatar with their username on it.
 */
public class ContactImage extends SelviviaImage {

    public ContactImage(Context context) {
        super(context);
    }

    /**
     * Shows the user's avatar thumbnail (the full avatar when there is no thumbnail) and name.
     */
    public void setUser(UserResponse user) {
        setIdTagText(user.username);
        animate(user.webp_thumbnail_url != null ? user.webp_thumbnail_url : user.webp_url, "", 0);
    }
}
