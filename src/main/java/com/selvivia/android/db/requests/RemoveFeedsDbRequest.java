/*
 * Removes all stored feeds through the shared database helper and returns null; the caller's
 * listener is handed to the base request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;

public class RemoveFeedsDbRequest extends DbRequest<Void, Void> {

    public RemoveFeedsDbRequest(DbResultListener tag) {
        super(null, tag);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().removeFeeds();
        return null;
    }
}
