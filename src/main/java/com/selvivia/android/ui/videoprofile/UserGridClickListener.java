/*
 * Forwards grid photo clicks from the search results adapter to the view binder, held weakly so
 * the adapter does not keep the binder alive.
 */
package com.selvivia.android.ui.videoprofile;

import com.selvivia.android.model.SearchResult;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;

import java.lang.ref.WeakReference;

public class UserGridClickListener implements UserSearchResultsAdapter.SearchResultClickListener {
    private final WeakReference<VideoProfileActivityViewBinder> mBinderRef;

    public UserGridClickListener(VideoProfileActivityViewBinder viewBinder) {
        mBinderRef = new WeakReference<VideoProfileActivityViewBinder>(viewBinder);
    }

    @Override
    public void onGridPhotoClicked(SearchResult photoClicked) {
        if (mBinderRef.get() != null) {
            mBinderRef.get().onGridPhotoClicked(photoClicked);
        }
    }


}
