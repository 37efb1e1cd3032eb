/*
 * Deletes one follower of a given user through the shared database helper, keeping both arguments
 * in final fields and giving the base request no data or listener.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.User;

public class DeleteFollowerDbRequest extends DbRequest<Void, Void> {
    private final long mUserId;
    private final User mFollower;

    public DeleteFollowerDbRequest(long userId, User follower) {
        super(null, null);
        mUserId = userId;
        mFollower = follower;
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().deleteFollower(mUserId, mFollower);
        return null;
    }
}
