/*
 * Fetches one page of a user's followers through the shared database helper, with limit and offset
 * stored on the request itself.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.User;

import java.util.List;

public class GetFollowersDbRequest extends DbRequest<Long, List<User>> {
    private long mLimit;
    private long mOffset;

    public GetFollowersDbRequest(long userId, long limit, long offset, DbResultListener<List<User>> tag) {
        super(userId, tag);
        mLimit = limit;
        mOffset = offset;
    }

    @Override
    public List<User> performDbOperation() {
        // The user id given to super is unboxed from mData here, and mLimit and mOffset are passed
        // to the helper as given to select the page.
        return App.getDatabaseHelper().getFollowers(mData.longValue(), mLimit, mOffset);
    }
}
