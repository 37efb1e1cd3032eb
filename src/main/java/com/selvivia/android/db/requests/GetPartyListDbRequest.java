/*
 * Loads the stored party covers through the helper's getPartyList call, the same query
 * GetPartiesDbRequest makes, and returns the list for the caller's listener.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.server.responses.PartyCover;

import java.util.List;

public class GetPartyListDbRequest extends DbRequest<Void, List<PartyCover>> {

    public GetPartyListDbRequest(DbResultListener<List<PartyCover>> tag) {
        super(null, tag);
    }

    @Override
    public List<PartyCover> performDbOperation() {
        return App.getDatabaseHelper().getPartyList();
    }
}
