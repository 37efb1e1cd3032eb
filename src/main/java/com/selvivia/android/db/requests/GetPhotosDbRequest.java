package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.PhotoA;

import java.util.List;

/**
 * Takes a user id, limit and offset, but the query below is called without any of them.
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
        // Returns whatever getPhotos gives with no arguments, whatever id, limit or offset the
        // request holds.
        return App.getDatabaseHelper().getPhotos();
    }
}
