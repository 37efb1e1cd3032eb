/*
 * Supplies the private-posts grid by requesting the user's private photos by page number. The
 * items are already photos, so they pass through unchanged, and the first load starts during
 * construction.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class PrivatePostsDataManager extends YouFragmentDataManager<PhotoA> {

    public PrivatePostsDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_POSTS_PRIVATE);
    }

    @Override
    void saveToDb(List<PhotoA> newData) {
    }

    @Override
    protected PhotoA getPhoto(PhotoA data) {
        return data;
    }

    @Override
    protected Observable<PhotoA[]> getDataFromWeb(String id, int page, String lastId, long lastRelationshipId) {
        return App.getSelviviaService(Services.GetUserPrivatePosts.class).getUserPhotos(id, PAGE_SIZE, page);
    }

    @Override
    protected boolean loadOnLaunch() {
        // With true, the base constructor calls clearAndRefresh, which fetches page 0 at once.
        return true;
    }
}
