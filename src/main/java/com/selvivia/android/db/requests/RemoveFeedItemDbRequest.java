package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

/**
 * The feed item's uuid is the request data; no listener is told when the delete finishes.
 */
public class RemoveFeedItemDbRequest extends DbRequest<String, Void> {

    /**
     * Delete a feed item from the db
     * @param uuid The uuid of the item to remove.
     */
    public RemoveFeedItemDbRequest(String uuid) {
        super(uuid, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().removeFeed(mData);
        return null;
    }
}
