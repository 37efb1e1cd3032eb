/*
 * Stores Owner rows and looks up the one tied to a feed through its feed_id column. insertOwner
 * returns nothing, so the caller learns neither the row count nor a failure, which is only logged
 * to Crashlytics. getOwner returns null when nothing matches or the query fails.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Owner;

import java.sql.SQLException;

public class OwnerDao extends BaseDAO<Owner, Integer> {

    public OwnerDao(ConnectionSource connectionSource, Class<Owner> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOwner(Owner item) {
        try {
            save(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public Owner getOwner(long feedId) {
        QueryBuilder<Owner, Integer> queryBuilder = queryBuilder();
        Owner item = null;
        try {
            item = queryBuilder.where().eq("feed_id", feedId).queryForFirst();
        } catch (SQLException e) {
        } finally {
        }
        return item;
    }
}
