/*
 * Wraps the party covers in a DbRequest; performDbOperation passes the array to the helper's
 * insertPartyList in one call and returns null.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.server.responses.PartyCover;

/**
 * Stores the party list with each party's cover and host; nothing is handed back.
 */
public class InsertPartiesDbRequest extends DbRequest<PartyCover[], Void> {

    public InsertPartiesDbRequest(PartyCover[] parties) {
        super(parties, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertPartyList(mData);
        return null;
    }
}
