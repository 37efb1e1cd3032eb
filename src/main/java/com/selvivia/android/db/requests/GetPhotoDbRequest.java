/*
 * Looks up a single photo by id through the shared database helper.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.PhotoA;

public class GetPhotoDbRequest extends DbRequest<Long, PhotoA> {

    public GetPhotoDbRequest(Long photoId, DbResultListener<PhotoA> tag) {
        super(photoId, tag);
    }

    @Override
    public PhotoA performDbOperation() {
        // mData.longValue() throws NullPointerException when mData is null, so the Long id must be
        // set.
        return App.getDatabaseHelper().getPhoto(mData.longValue());
    }
}
