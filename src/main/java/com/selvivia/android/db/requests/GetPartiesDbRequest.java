/*
 * Loads the stored party covers through the shared database helper's party-list query and returns
 * them as the result; no input data is passed to the base request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.server.responses.PartyCover;

import java.util.List;

public class GetPartiesDbRequest extends DbRequest<Void, List<PartyCover>> {

    public GetPartiesDbRequest(DbResultListener<List<PartyCover>> tag) {
        super(null, tag);
    }

    @Override
    public List<PartyCover> performDbOperation() {
        return App.getDatabaseHelper().getPartyList();
    }
}
