package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.UserCounts;

/**
 * Deletes one followee entry for a given user through the shared database helper; both arguments
 * stay in final fields, so the base request gets no data and no listener.
 */
public class DeleteFolloweeDbRequest extends DbRequest<Void, Void> {
    private final long mUserId;
    private final UserCounts mFollowee;

    public DeleteFolloweeDbRequest(long userId, UserCounts followee) {
        super(null, null);
        mUserId = userId;
        mFollowee = followee;
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().deleteFollowee(mUserId, mFollowee);
        return null;
    }
}
