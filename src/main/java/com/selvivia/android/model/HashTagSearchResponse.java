/*
 * Gson target for one page of a hashtag search.
 */
package com.selvivia.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the photos carrying a hashtag, with the total number of such photos.
 */
public class HashTagSearchResponse {

    /**
     * Starts as an empty list, so callers can check it even when the response omits photos.
     */
    public List<SearchResult> photos = new ArrayList<>();

    /**
     * Total over all pages, so it can exceed photos.size() on a single page.
     */
    public long photos_count;

}
