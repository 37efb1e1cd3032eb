package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

/**
 * The record's identifier string is the request data; no listener is told when the delete
 * finishes.
 */
public class RemoveUploadRecordDbRequest extends DbRequest<String, Void> {
    /**
     * Delete an upload record from the db
     * @param uniqueIdentifier The uuid of the item to remove.
     */
    public RemoveUploadRecordDbRequest(String uniqueIdentifier) {
        super(uniqueIdentifier, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().removeUploadRecord(mData);
        return null;
    }
}
