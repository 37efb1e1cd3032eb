/*
 * Supplies a user's posts to the shared YouFragmentDataManager under the YOU_POSTS grid tag. Pages
 * come from the user posts web service, and each item is already a Photo.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.Photo;
import com.selvivia.android.network.retrofit.Services;

import rx.Observable;

public class PostsDataManager extends YouFragmentDataManager<Photo> {
    public PostsDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_POSTS);
    }

    @Override
    protected Photo getPhoto(Photo data) {
        // Items are already photos, so they are returned unchanged.
        return data;
    }

    @Override
    protected Observable<Photo[]> getDataFromWeb(String slug, int page) {
        // Asks for the given page by slug, always passing 21 as the middle argument.
        return App.getSelviviaService(Services.GetUserPosts.class).getUserPhotos(slug, 21, page);
    }
}
