/*
 * Sets the archive status of party photos through the shared database helper, with the photo id
 * and status kept in final fields.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

public class SetPartyPhotoArchiveStatusDbRequest extends DbRequest<Void, Void> {
    private final long mPhotoId;
    /**
     * Passed to the helper unchanged; unlike the followee request, the caller picks the status
     * value here.
     */
    private final int mStatus;

    public SetPartyPhotoArchiveStatusDbRequest(long photoId, int status) {
        super(null, null);
        mPhotoId = photoId;
        mStatus = status;
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().setPartyPhotosArchiveStatus(mPhotoId, mStatus);
        return null;
    }
}
