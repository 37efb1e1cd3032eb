/*
 * Holds a list of ProfilePost entries. Each has the photo id, caption, picture address and slug
 * the grid needs to show a post.
 */
package com.selvivia.android.model.events;

import java.util.List;

/**
 * Sticky event carrying the signed-in user's new posts, newest first, for the profile grid.
 */
public class NewProfilePostEvent {

    public List<ProfilePost> events;

    /**
     * One new post as the profile grid shows it.
     */
    public static class ProfilePost {
        public long photoId;
        public String caption;
        public String photoURL;
        public String slug;
    }
}
