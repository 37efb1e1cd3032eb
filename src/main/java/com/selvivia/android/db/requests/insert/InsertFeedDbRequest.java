/*
 * Wraps an array of feed items in a DbRequest; performDbOperation hands the whole array to the
 * helper's insertFeed in one call and returns null.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.FeedA;

/**
 * Stores feed items with their owners, comment samples and event info; nothing is handed back.
 */
public class InsertFeedDbRequest extends DbRequest<FeedA[], Void> {

    public InsertFeedDbRequest(FeedA[] feeds) {
        super(feeds, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertFeed(mData);
        return null;
    }
}
