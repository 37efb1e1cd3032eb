/*
 * Stores EventInfo rows through BaseDAO.save and looks one up by its feed_id column. Both methods
 * swallow SQLException: insertEventInfo returns 0 without logging, and getEventInfo logs to
 * Crashlytics and returns null, the same value it returns when no row matches.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.EventInfo;

import java.sql.SQLException;

public class EventInfoDao extends BaseDAO<EventInfo,Integer> {

    public EventInfoDao(ConnectionSource connectionSource, Class<EventInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertEventInfo(EventInfo item) {
        int success = 0;
        try {
            success = save(item);
        } catch (SQLException e) {
        }
        return success;
    }

    public EventInfo getEventInfo(long feedId) {
        QueryBuilder<EventInfo, Integer> queryBuilder = queryBuilder();
        EventInfo item = null;
        try {
            try {
                // queryForFirst takes the first matching row, so if several rows share a feed_id,
                // which one is returned depends on the database's row order.
                item = queryBuilder.where().eq("feed_id",feedId).queryForFirst();
            } catch (SQLException e) {
                Crashlytics.log("getEventInfo error: " + feedId);
            }
        } finally {
        }
        return item;
    }
}
