/*
 * Persists PartyCoverItem rows through BaseDAO.save, returning the row count, or 0 after logging
 * an SQLException to Crashlytics. Its lookup method reads nothing from the database.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.server.responses.PartyCoverItem;

import java.sql.SQLException;

public class PartyCoverItemDao extends BaseDAO<PartyCoverItem, Integer> {

    public PartyCoverItemDao(ConnectionSource connectionSource, Class<PartyCoverItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertPartyCoverItem(PartyCoverItem item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return success;
    }

    // No lookup is done; always returns null.
    public PartyCoverItem getEventInfo(long feedId) {
        return null;
    }
}
