/*
 * Stores and reads Profile rows, logging each SQLException to Crashlytics instead of throwing.
 * Reads return either every profile in a new mutable list or one profile matched on a column the
 * caller names.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Profile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProfileDao extends BaseDAO<Profile, Integer> {

    public ProfileDao(ConnectionSource connectionSource, Class<Profile> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns save's result, or 0 if save throws.
     */
    public int insertProfile(Profile profile) {
        int userId = 0;
        try {
            userId = save(profile);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return userId;
    }

    public ArrayList<Profile> getProfiles() {
        List<Profile> profiles;
        QueryBuilder<Profile, Integer> queryBuilder = queryBuilder();

        try {
            // No filter or ordering; the result is an empty list on failure.
            profiles = queryBuilder.query();
        } catch (SQLException e) {
            profiles = new ArrayList<Profile>();
            Crashlytics.logException(e);
        } finally {
            queryBuilder = null;
        }

        return new ArrayList<Profile>(profiles);
    }

    /**
     * columnName names the column compared with id. Returns the first matching row, or null if
     * none matches or the query fails.
     */
    public Profile getProfile(long id, String columnName) {
        Profile postUser = null;
        QueryBuilder<Profile, Integer> queryBuilder = queryBuilder();

        try {
            postUser = queryBuilder.where().eq(columnName, id).queryForFirst();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            queryBuilder = null;
        }

        return postUser;
    }
}
