/*
 * Status result with an unread flag, banner ad settings, and the latest feed photo slug and wow
 * id.
 */
package com.selvivia.android.model.server.responses;

public class UnreadItemsResponse {

    public boolean unread;
    public long banner_transition_delay;
    public boolean banner_ad_enabled;
    public String latest_photo_in_feed_slug;
    public String latest_wow_id;

}
