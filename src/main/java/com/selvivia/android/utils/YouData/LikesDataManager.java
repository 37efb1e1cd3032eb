/*
 * Supplies the liked-photos grid to the base manager. It fetches likes after the id of the last
 * loaded like and shows each like's photo with the like's sensitive flag copied onto it. Nothing
 * loads until clearAndRefresh is called.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class LikesDataManager extends YouFragmentDataManager<Like> {
    private long mUserId;

    public LikesDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_LIKES);
        this.mUserId = userId;
    }

    @Override
    protected PhotoA getPhoto(Like like) {
        PhotoA photoA = like.getPhoto();
        photoA.setSensitive(like.getSensitive());
        return photoA;
    }

    @Override
    protected Observable getDataFromWeb(String id, int page, String lastId, long lastRelationshipId) {
        // lastId stays empty for page 0 and whenever one like or none is cached; otherwise it is
        // the last cached like's id.
        return App.getSelviviaService(Services.GetUserLikes.class).getUserLikes(id, PAGE_SIZE, lastId);
    }

    @Override
    void saveToDb(List<Like> newData) {
    }

    @Override
    protected boolean loadOnLaunch() {
        return false;
    }
}
