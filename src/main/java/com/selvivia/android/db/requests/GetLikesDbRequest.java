/*
 * Fetches one page of likes for the given id through the shared database helper.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.Like;

import java.util.List;

public class GetLikesDbRequest extends DbRequest<Long, List<Like>> {
    private final long mLimit;
    private final long mOffset;

    public GetLikesDbRequest(long id, long limit, long offset, DbResultListener<List<Like>> tag) {
        super(id, tag);
        mLimit = limit;
        mOffset = offset;
    }

    @Override
    public List<Like> performDbOperation() {
        // The id is handed to the base request as its data and unboxed here; mLimit and mOffset
        // pass through unchanged to select which page of likes comes back.
        return App.getDatabaseHelper().getLikes(mData.longValue(), mLimit, mOffset);
    }
}
