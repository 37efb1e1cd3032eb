/*
 * Persists Notification rows and lists them all, newest first. insertNotification upserts through
 * BaseDAO.save. On SQLException it logs either a null marker or the item's id, then logs the
 * exception and returns 0.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Notification;

import java.sql.SQLException;
import java.util.List;

public class NotificationDao extends BaseDAO<Notification,Integer> {

    public NotificationDao(ConnectionSource connectionSource, Class<Notification> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertNotification(Notification item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            // The null check guards item.getId(), which would otherwise throw inside the catch
            // block.
            if (item == null) {
                Crashlytics.log("notification == null");
            } else {
                Crashlytics.log("error inserting: " + item.getId());
            }

            Crashlytics.logException(e);
        }

        return success;
    }

    public List<Notification> getNotifications() {
        QueryBuilder<Notification, Integer> queryBuilder = queryBuilder();
        List<Notification> items = null;
        try {
            // No archive filter is applied; rows are sorted by createdAt descending.
            items = queryBuilder.orderBy("createdAt", false).query();
        } catch (SQLException e) {
        } finally {
        }
        // items stays null when the query throws, so callers get null rather than an empty list on
        // failure.
        return items;
    }
}
