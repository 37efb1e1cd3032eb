/*
 * Wraps one filter in a DbRequest whose performDbOperation passes it to the shared database
 * helper's insertFS and returns null, since the result type is Void.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.FetchRemoteFiltersResponse;

/**
 * Stores one filter, replacing a stored filter with the same id; nothing is handed back.
 */
public class InsertFSDbRequest extends DbRequest<FetchRemoteFiltersResponse, Void> {

    public InsertFSDbRequest(FetchRemoteFiltersResponse filter) {
        super(filter, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertFS(mData);
        return null;
    }
}
