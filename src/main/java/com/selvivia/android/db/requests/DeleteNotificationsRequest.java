/*
 * Removes every stored notification through the shared database helper; the caller's listener goes
 * to the base request, while the operation itself returns null.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;

public class DeleteNotificationsRequest extends DbRequest<Void, Void> {

    public DeleteNotificationsRequest(DbResultListener tag) {
        super(null, tag);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().removeAllNotifications();
        return null;
    }
}
