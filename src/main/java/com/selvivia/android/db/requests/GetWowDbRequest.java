/*
 * Reads the stored wow posts through the shared database helper and returns that list as the
 * result, with no input data given to the base request.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.server.responses.WowPost;

import java.util.List;

public class GetWowDbRequest extends DbRequest<Void, List<WowPost>> {

    public GetWowDbRequest(DbResultListener<List<WowPost>> tag) {
        super(null, tag);
    }

    @Override
    public List<WowPost> performDbOperation() {
        return App.getDatabaseHelper().getWow();
    }
}
