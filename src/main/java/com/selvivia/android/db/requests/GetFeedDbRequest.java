/*
 * Loads the stored feeds through the shared database helper and returns that list as the
 * operation's result; no input data is needed.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.FeedA;

import java.util.List;

public class GetFeedDbRequest extends DbRequest<Void, List<FeedA>> {

    public GetFeedDbRequest(DbResultListener<List<FeedA>> tag) {
        super(null, tag);
    }

    @Override
    public List<FeedA> performDbOperation() {
        return App.getDatabaseHelper().getFeeds();
    }
}
