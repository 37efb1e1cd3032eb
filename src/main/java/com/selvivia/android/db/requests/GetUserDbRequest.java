/*
 * Loads one user by id through the shared database helper; the id is boxed into the base request's
 * data and unboxed again when the operation runs.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.User;

public class GetUserDbRequest extends DbRequest<Long, User> {

    public GetUserDbRequest(long userId, DbResultListener<User> tag) {
        super(userId, tag);
    }

    @Override
    public User performDbOperation() {
        return App.getDatabaseHelper().getUser(mData.longValue());
    }
}
