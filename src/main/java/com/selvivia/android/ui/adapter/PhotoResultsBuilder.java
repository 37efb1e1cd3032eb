/*
 * Cuts a flat list of search results into row containers of numberOfColumns results each, keeping
 * their order.
 */
package com.selvivia.android.ui.adapter;

import com.selvivia.android.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PhotoResultsBuilder<T extends SearchResult> {
    public List<PhotoResultContainer<T>> groupSearchResults(List<T> photosResults, int numberOfColumns){
        List<PhotoResultContainer<T>> groupedResults = new ArrayList<>();
        // Rows start every numberOfColumns items. For 7 results and 3 columns, i takes the values
        // 0, 3 and 6, giving rows [0,1,2], [3,4,5] and [6], with the last row's columns 1 and 2
        // left null. An empty list yields no rows, and numberOfColumns must be positive or i never
        // advances.
        for(int i = 0; i < photosResults.size(); i += numberOfColumns){
            PhotoResultContainer<T> photoResultContainer = new PhotoResultContainer<>();
            for(int j = 0; j < numberOfColumns; j++){
                if(i + j < photosResults.size()){
                    photoResultContainer.setSearchResultForIndex(j, photosResults.get(i + j));
                }
            }
            groupedResults.add(photoResultContainer);
        }
        return groupedResults;
    }
}
