/*
 * Writes new like data for one item through the shared database helper; all four values are held
 * in final fields and the base request gets no data or listener.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

public class UpdateLikeArrayDbRequest extends DbRequest<Void, Void> {

    private final long mFeedId;
    /**
     * Kept as the caller's string and handed to the helper without any parsing here.
     */
    private final String mLikeArray;
    private final long mCount;
    private final boolean mLiked;

    public UpdateLikeArrayDbRequest(long id, String likeArrayJson, long count, boolean isLiked) {
        super(null, null);
        mFeedId = id;
        mLikeArray = likeArrayJson;
        mCount = count;
        mLiked = isLiked;
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().updateLikeArray(mFeedId, mLikeArray, mCount, mLiked);
        return null;
    }
}
