/*
 * Wraps a user id in a DbRequest; the id is boxed to Long by the super call and unboxed again
 * before insertFollowee.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

/**
 * Records that the signed-in user now follows the given user; nothing is handed back.
 */
public class InsertFolloweeDbRequest extends DbRequest<Long, Void> {

    public InsertFolloweeDbRequest(long userId) {
        super(userId, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertFollowee(mData.longValue());
        return null;
    }
}
