/*
 * Stores NotificationDetail rows and finds the one linked to a notification through its
 * notification_id column. Inserts upsert through BaseDAO.save; on failure they log to Crashlytics
 * and return 0.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.NotificationDetail;

import java.sql.SQLException;

public class NotificationDetailDao extends BaseDAO<NotificationDetail,Integer> {

    public NotificationDetailDao(ConnectionSource connectionSource, Class<NotificationDetail> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertNotificationDetail(NotificationDetail item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return success;
    }

    public NotificationDetail getNotificationDetail(long notificationId) {
        QueryBuilder<NotificationDetail, Integer> queryBuilder = queryBuilder();
        NotificationDetail item = null;
        try {
            // Returns the first matching row. The result is null both when nothing matches and
            // when the query throws, because the exception is dropped.
            item = queryBuilder.where().eq("notification_id", notificationId).queryForFirst();
        } catch (SQLException e) {
        } finally {
        }
        return item;
    }
}
