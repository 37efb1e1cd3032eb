/*
 * Lists the ways contacts can be reached, each tied to the string resource id of its display name;
 * Loader is a separate callback for loading contacts.
 */
package com.selvivia.android.sharing;

import com.selvivia.android.R;

public enum ContactMethod {
    FACEBOOK(R.string.facebook_contact_method),
    TWITTER(R.string.twitter_contact_method),
    PHONE(R.string.phone_contact_method);

    public interface Loader {
        public void loadContacts();
    }

    private int displayNameResource;

    private ContactMethod(int displayName) {
        displayNameResource = displayName;
    }

    public int getDisplayNameResource() {
        return displayNameResource;
    }
}
