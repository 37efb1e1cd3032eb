/*
 * Maps a stored filter selection to a filter object. The two built-in names are matched first,
 * ignoring case. Anything else is looked up by exact id among the remote filters. A match becomes
 * a ShaderFilter when the remote filter carries a fragment shader, and a BaseFilter otherwise.
 */
package com.selvivia.android.utils;

import android.content.Context;

import com.selvivia.android.R;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.ShaderFilter;
import com.selvivia.android.model.FetchRemoteFiltersResponse;

import java.util.List;

/**
 * Builds the filter a post was made with from the selection the camera stored: one of the two
 * built-in lookups ("filter_daze", "filter_solo") or the id of a downloaded filter.
 */
public class FilterManager {

    /**
     * The camera's default filter, daze.
     */
    public static BaseFilter getDefaultFilter(Context context) {
        // Built without text, unlike the filters from getSelectedBaseFilter.
        return new BaseFilter(context, R.drawable.filter_haze);
    }

    /**
     * The selected filter with the text to draw, or null when nothing is selected or the
     * downloaded filter is not among the remote filters.
     */
    public static BaseFilter getSelectedBaseFilter(Context context, String selectedFilter,
                                                   List<List<String>> text,
                                                   List<FetchRemoteFiltersResponse> remoteFilters) {
        if (selectedFilter == null) {
            return null;
        }
        // The built-in names are checked before the remote list, so a remote filter with one of
        // these ids is never chosen.
        if (BaseFilter.FILTER_DAZE.equalsIgnoreCase(selectedFilter)) {
            return new BaseFilter(context, R.drawable.filter_haze, text);
        }
        if (BaseFilter.FILTER_SOLO.equalsIgnoreCase(selectedFilter)) {
            return new BaseFilter(context, R.drawable.filter_mono, text);
        }
        if (remoteFilters != null) {
            for (FetchRemoteFiltersResponse remote : remoteFilters) {
                // Remote ids compare case-sensitively, unlike the built-in names, and the first
                // match wins.
                if (selectedFilter.equals(remote.id)) {
                    // A null or empty shader falls back to a plain BaseFilter made from the remote
                    // id and watermark.
                    BaseFilter filter = remote.fragment_shader != null && !remote.fragment_shader.isEmpty()
                            ? new ShaderFilter(remote.fragment_shader, context, remote.id, remote.watermark)
                            : new BaseFilter(context, remote.id, remote.watermark);
                    // Remote filters take their text through setText after construction, whereas
                    // the built-ins get it in the constructor.
                    filter.setText(text, context);
                    return filter;
                }
            }
        }
        return null;
    }
}
