/*
 * Wraps the results list of a user search. Each entry is a SearchResult whose label comes from its
 * username field.
 */
package com.selvivia.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Users whose name matches a search.
 */
public class UserSearchResponse {

    /**
     * Starts as an empty list, so callers can check it even when the response omits results.
     */
    public List<UserSearchResult> results = new ArrayList<>();

    /**
     * A matching user as a grid item: the label is the user name, the picture the user's.
     */
    public static class UserSearchResult extends SearchResult {

        /**
         * Filled by Gson from the username key. getTag returns it, so the inherited tag field is
         * not read.
         */
        public String username;

        @Override
        public String getTag() {
            return username;
        }
    }
}
