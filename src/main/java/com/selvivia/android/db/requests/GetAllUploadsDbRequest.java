/*
 * Reads all pending upload records through the shared database helper and returns that list
 * unchanged as the result, with the caller's listener passed to the base request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.PendingUploadRecordA;

import java.util.List;

public class GetAllUploadsDbRequest extends DbRequest<Void, List<PendingUploadRecordA>> {
    public GetAllUploadsDbRequest(DbResultListener<List<PendingUploadRecordA>> tag) {
        super(null, tag);
    }

    @Override
    public List<PendingUploadRecordA> performDbOperation() {
        return App.getDatabaseHelper().getAllUploadRecords();
    }
}
