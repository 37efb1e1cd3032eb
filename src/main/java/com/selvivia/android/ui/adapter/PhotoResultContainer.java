/*
 * Holds up to three search results as one grid row, addressed by column index 0 to 2.
 */
package com.selvivia.android.ui.adapter;

import com.selvivia.android.model.SearchResult;

public class PhotoResultContainer<T extends SearchResult> {
    public T photoResult0, photoResult1, photoResult2;

    /**
     * Index 1 and index 2 map to their own fields, while 0 and any other value, negative or out of
     * range, fall back to photoResult0. A column that was never set returns null.
     */
    public T getSearchResultForIndex(int i){
        SearchResult result;
        switch (i) {
            case 1:
                result = photoResult1;
                break;
            case 2:
                result = photoResult2;
                break;
            case 0:
            default:
                result = photoResult0;
                break;
        }
        return (T) result;
    }

    /**
     * Uses the same index mapping as the getter, so an index such as 5 overwrites column 0.
     */
    public void setSearchResultForIndex(int i, T searchResult){
        switch (i) {
            case 1:
                photoResult1 = searchResult;
                break;
            case 2:
                photoResult2 = searchResult;
                break;
            case 0:
            default:
                photoResult0 = searchResult;
                break;
        }
    }
}
