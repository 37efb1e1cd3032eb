/*
 * Wraps one user in a DbRequest; performDbOperation passes it to the shared helper's insertUser
 * and returns null.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.User;

/**
 * Stores a user with its profile and profile photo; nothing is handed back.
 */
public class InsertUserDbRequest extends DbRequest<User, Void> {

    public InsertUserDbRequest(User user) {
        super(user, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertUser(mData);
        return null;
    }
}
