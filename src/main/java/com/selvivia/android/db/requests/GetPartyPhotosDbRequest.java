/*
 * Loads the photos of one party through the shared database helper, either all at once or one page
 * at a time, depending on which constructor built the request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.PhotoA;

import java.util.List;

public class GetPartyPhotosDbRequest extends DbRequest<Long, List<PhotoA>> {
    /**
     * -1 marks an unpaged request; only the four-argument constructor overwrites it.
     */
    private int mPageSize = -1;
    private long mOffset;

    public GetPartyPhotosDbRequest(long id, int page_size, long offset, DbResultListener<List<PhotoA>> tag) {
        super(id, tag);
        mPageSize = page_size;
        mOffset = offset;
    }

    public GetPartyPhotosDbRequest(long id, DbResultListener<List<PhotoA>> tag) {
        super(id, tag);
    }

    @Override
    public List<PhotoA> performDbOperation() {
        // A page_size of -1 given to the paged constructor also lands in this unpaged branch.
        if (mPageSize == -1) {
            return App.getDatabaseHelper().getPartyPhotos(mData.longValue());
        }
        // Otherwise this paged call runs, so its result is what the listener gets.
        return App.getDatabaseHelper().getPartyPhotos(mData.longValue(), mPageSize, mOffset);
    }
}
