/*
 * Supplies the followed-users grid to the shared base manager: it asks the web service for users
 * this person follows and turns each one into a grid photo that carries the user's id, name,
 * sensitive flag and relationship ID. Nothing loads until clearAndRefresh is called.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class FolloweesDataManager extends YouFragmentDataManager<User> {
    public FolloweesDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_FRIENDS_FOLLOWED);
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
    protected Observable getDataFromWeb(String id, int page, String lastId, long lastRelationshipID) {
        // The base class passes the last cached user's relationship ID only for pages after the
        // first, and only when more than one user is cached. Otherwise it passes 0, which sends
        // the request without a starting point.
        if (lastRelationshipID > 0) {
            return App.getSelviviaService(Services.GetUserFollowees.class).getUserFollowees(id, PAGE_SIZE, true, lastRelationshipID);
        } else {
            return App.getSelviviaService(Services.GetUserFollowees.class).getUserFollowees(id, PAGE_SIZE, true);
        }
    }

    @Override
    protected boolean loadOnLaunch() {
        // With false, the base constructor does not call clearAndRefresh. That call also loads the
        // deleted-photo ids, and while those are null the base filter drops every fetched item.
        return false;
    }
}
