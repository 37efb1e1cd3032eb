/*
 * Fetches one page of a user's followees through the shared database helper.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.User;

import java.util.List;

public class GetFolloweesDbRequest extends DbRequest<Long, List<User>> {
    private final long mLimit;
    private final long mOffset;

    public GetFolloweesDbRequest(long userId, long limit, long offset, DbResultListener<List<User>> tag) {
        super(userId, tag);
        mLimit = limit;
        mOffset = offset;
    }

    @Override
    public List<User> performDbOperation() {
        // The user id is handed to the base request as boxed data and unboxed from mData here,
        // while limit and offset go to the helper unchanged to pick the page.
        return App.getDatabaseHelper().getFollowees(mData.longValue(), mLimit, mOffset);
    }
}
