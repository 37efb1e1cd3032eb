/*
 * Gson fills slug; it is null when the response has no slug key.
 */
package com.selvivia.android.model;

/**
 * Response of starting a registration or a phone number change: the slug naming it in later calls.
 */
public class Slug {

    private String slug;

    public String getSlug() {
        return slug;
    }
}
