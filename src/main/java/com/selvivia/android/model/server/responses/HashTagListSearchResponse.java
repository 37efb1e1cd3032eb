/*
 * Result of a hashtag search, where each entry pairs a tag name with a count; results starts as an
 * empty list rather than null.
 */
package com.selvivia.android.model.server.responses;

import java.util.ArrayList;
import java.util.List;

public class HashTagListSearchResponse {

    public List<HashTagListSearchResponse.HashTag> results = new ArrayList<>();
    public static class HashTag{
        public String name;
        public int count;
    }
}
