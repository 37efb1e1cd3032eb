/*
 * Supplies the followers grid to the shared base manager: it asks the web service for users
 * following this person and turns each one into a grid photo that carries the user's id, name,
 * sensitive flag and relationship ID. Nothing loads until clearAndRefresh is called.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class FollowersDataManager extends YouFragmentDataManager<User> {
    public FollowersDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_FRIENDS_FOLLOWERS);
    }

    @Override
    void saveToDb(List<User> newData) {
    }

    @Override
    protected PhotoA getPhoto(User user) {
        PhotoA photoA = user.getProfile().getPhoto();
        photoA.setUserId(user.getId());
        photoA.setTag(user.getUserName());
        photoA.setSensitive(user.isSensitive());
        photoA.setRelationshipID(user.getRelationshipID());
        return photoA;
    }

    @Override
    protected Observable getDataFromWeb(String id, int page, String lastId, long lastRelationshipId) {
        // A positive value is the last cached user's relationship ID, which the base class sets on
        // later pages when more than one user is cached. A value of 0 requests the first page.
        if (lastRelationshipId > 0) {
            return App.getSelviviaService(Services.GetUserFollowers.class).getUserFollowers(id, PAGE_SIZE, true, lastRelationshipId);
        } else {
            return App.getSelviviaService(Services.GetUserFollowers.class).getUserFollowers(id, PAGE_SIZE, true);
        }
    }

    @Override
    protected boolean loadOnLaunch() {
        // With false, construction fetches nothing; clearAndRefresh must run first so that the
        // deleted-photo ids are loaded.
        return false;
    }
}
