/*
 * Wraps one ViewedSelvivia record in a DbRequest; performDbOperation passes it to the helper's
 * insertViewedSelvivia and returns null, as the result is Void.
 */
package com.selvivia.android.db.requests.insert;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.ViewedSelvivia;

/**
 * Marks a feed photo as viewed; nothing is handed back.
 */
public class InsertViewedSelviviaDbRequest extends DbRequest<ViewedSelvivia, Void> {

    public InsertViewedSelviviaDbRequest(ViewedSelvivia viewedSelvivia) {
        super(viewedSelvivia, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().insertViewedSelvivia(mData);
        return null;
    }
}
