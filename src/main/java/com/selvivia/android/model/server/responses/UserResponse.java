/*
 * Basic user profile fields; the linked social account ids are long values that stay 0 when never
 * set.
 */
package com.selvivia.android.model.server.responses;

public class UserResponse {

    public long id;
    public String username;
    public String name;
    public String webp_thumbnail_url;
    public String webp_url;
    public long facebook_id;
    public long twitter_id;

}
