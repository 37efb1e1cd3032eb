package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.ViewedSelvivia;

import java.util.List;

/**
 * Loads the stored viewed-selvivia records in one call and hands the list to the listener.
 */
public class GetViewedSelviviaDbRequest extends DbRequest<Void, List<ViewedSelvivia>> {
    public GetViewedSelviviaDbRequest(DbResultListener<List<ViewedSelvivia>> listener) {
        super(null, listener);
    }

    @Override
    public List<ViewedSelvivia> performDbOperation() {
        return App.getDatabaseHelper().getViewedPhhhotos();
    }
}
