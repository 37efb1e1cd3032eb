package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.PhotoA;

import java.util.List;

/**
 * The user id travels as the request data; limit and offset page through that user's photos.
 */
public class GetPhotosDbRequest extends DbRequest<Long, List<PhotoA>> {
    private final long mLimit;
    private final long mOffset;

    public GetPhotosDbRequest(long userId, long limit, long offset, DbResultListener<List<PhotoA>> tag) {
        super(userId, tag);
        mLimit = limit;
        mOffset = offset;
    }

    @Override
    public List<PhotoA> performDbOperation() {
        // Unboxing mData throws if the request was built without a user id.
        return App.getDatabaseHelper().getPhotos(mData.longValue(), mLimit, mOffset);
    }
}
