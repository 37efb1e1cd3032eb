/*
 * Clears the stored party list through the shared database helper, returning null while passing
 * the caller's listener to the base request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;

public class RemovePartyListDbRequest extends DbRequest<Void, Void> {

    public RemovePartyListDbRequest(DbResultListener tag) {
        super(null, tag);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().removePartyList();
        return null;
    }

}
