/*
 * Wraps a page of followed users in a DbRequest; the profile user's id is kept in its own field
 * and sent with the array to insertFollowees.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.User;

/**
 * Stores one page of the users a profile user follows, with their profiles and profile photos;
 * nothing is handed back.
 */
public class InsertFolloweesDBRequest extends DbRequest<User[], Void> {

    private final long mProfileUserId;

    public InsertFolloweesDBRequest(long profileUserId, User[] users) {
        super(users, null);
        mProfileUserId = profileUserId;
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertFollowees(mProfileUserId, mData);
        return null;
    }
}
