/*
 * Empties the app database through the shared database helper, giving the base request no data and
 * no result listener.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;

public class ClearDbRequest extends DbRequest<Void, Void> {
    /**
     * Remove all items from the db
     */
    public ClearDbRequest() {
        super(null, null);
    }

    @Override
    public Void performDbOperation() {
        App.getDatabaseHelper().emptyDatabase();
        return null;
    }
}
