/*
 * Marks one followee as archived through the shared database helper.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.orm.dao.BaseDAO;

public class SetFolloweeArchiveStatusDbRequest extends DbRequest<Integer, Void> {

    public SetFolloweeArchiveStatusDbRequest(int id) {
        super(id, null);
    }

    @Override
    public Void performDbOperation() {
        // The status is always BaseDAO.TRUE, so this request can set the archive flag but has no
        // way to clear it.
        App.getDatabaseHelper().setFolloweeArchiveStatus(mData.intValue(), BaseDAO.TRUE);
        return null;
    }
}
