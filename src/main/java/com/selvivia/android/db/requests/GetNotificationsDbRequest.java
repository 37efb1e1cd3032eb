/*
 * Reads the stored notifications through the shared database helper and returns the list to the
 * base request, which was given the caller's listener and no data.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.Notification;

import java.util.List;

public class GetNotificationsDbRequest extends DbRequest<Void, List<Notification>> {

    public GetNotificationsDbRequest(DbResultListener<List<Notification>> tag) {
        super(null, tag);
    }

    @Override
    public List<Notification> performDbOperation() {
        return App.getDatabaseHelper().getNotifications();
    }
}
