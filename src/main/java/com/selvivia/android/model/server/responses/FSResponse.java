/*
 * Groups a count with two lists that share the FetchRemoteFiltersResponse element type, one under
 * filters and one under filter_packs.
 */
package com.selvivia.android.model.server.responses;

import com.selvivia.android.model.FetchRemoteFiltersResponse;

import java.util.List;

public class FSResponse {

    public long filters_counts;
    public List<FetchRemoteFiltersResponse> filters;
    public List<FetchRemoteFiltersResponse> filter_packs;

}
