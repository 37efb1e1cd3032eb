/*
 * Supplies the public-posts grid by requesting the user's photos by page number. Items pass
 * through unchanged as photos, and loading starts as soon as the manager is constructed.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class PublicPostsDataManager extends YouFragmentDataManager<PhotoA> {


    public PublicPostsDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_POSTS_PUBLIC);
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
        // Page 0 asks for 48 items instead of 24. After a first load of 48 photos, the base class
        // divides 48 by 24 and requests page 2 with a size of 24.
        int pageSize = (page == 0) ? PAGE_SIZE * 2 : PAGE_SIZE;
        return App.getSelviviaService(Services.GetUserPosts.class).getUserPhotos(id, pageSize, page);
    }

    @Override
    protected boolean loadOnLaunch() {
        return true;
    }
}
