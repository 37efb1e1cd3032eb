/*
 * Keeps Followee rows for a profile user. The list reads and the id lookup skip rows whose archive
 * is not FALSE (0), and the list reads sort by newest relationship first. Writes go through
 * BaseDAO.save, which upserts by id, and archiveFollower changes the archive column so a followee
 * leaves or rejoins those reads without being deleted. List reads return a fresh mutable
 * ArrayList, empty on a query error, while single lookups return null on no match or on error;
 * every failure is logged to Crashlytics and not rethrown.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Followee;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FolloweeDao extends BaseDAO<Followee,Integer> {

    public FolloweeDao(ConnectionSource connectionSource, Class<Followee> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertFollowee(Followee item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            // The log line concatenates item, so its toString output is what lands in Crashlytics.
            Crashlytics.log("insertFollowee error: " + item);
        }

        return success;
    }

    public ArrayList<Followee> getFollowees(long profileUserId) {
        QueryBuilder<Followee, Integer> queryBuilder = queryBuilder();
        List<Followee> items = null;
        try {
            try {
                items = queryBuilder.orderBy("relationshipCreatedAt", false).where()
                        .eq("profileUserId", profileUserId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("getFollowees error: " + profileUserId);
            }
        } finally {
        }
        // Copies the rows into a new ArrayList, so the caller gets a list it can change without
        // touching the query result.
        return new ArrayList<>(items);
    }

    public Followee getFollowee(long profileUserId, long userId) {
        QueryBuilder<Followee, Integer> queryBuilder = queryBuilder();

        Followee item = null;
        try {
            try {
                // Returns the first non-archived row whose id equals userId, or null if there is
                // none or the query fails.
                item = queryBuilder.where()
                        .eq("id",userId).and()
                        .eq("archive",FALSE).queryForFirst();
            } catch (SQLException e) {
                Crashlytics.log("getFollowee error: " + profileUserId + userId);
            }
        } finally {
        }
        return item;
    }

    public Followee getFollowee(String userName) {
        QueryBuilder<Followee, Integer> queryBuilder = queryBuilder();

        Followee item = null;
        try {
            try {
                // This lookup does not check archive, so it can return an archived followee.
                item = queryBuilder.where().eq("userName",userName).queryForFirst();
            } catch (SQLException e) {
                Crashlytics.log("getFollowee error: " + userName);
            }
        } finally {
        }
        return item;
    }

    public ArrayList<Followee> getFollowees(long profileUserId, long limit, long offset) {
        QueryBuilder<Followee, Integer> queryBuilder = queryBuilder();

        List<Followee> items = null;
        try {
            try {
                // With limit 20 and offset 20 this returns the second page of 20 rows, newest
                // relationshipCreatedAt first.
                items = queryBuilder.offset(offset).limit(limit).orderBy("relationshipCreatedAt", false).where()
                        .eq("profileUserId", profileUserId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("getFollowees error: " + profileUserId + " : " + offset);
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    /**
     * Any status other than FALSE hides the row from getFollowees and getFollowee(long, long), but
     * getFollowee(String) still finds it.
     */
    public void archiveFollower(long followeeId, int status) {
        try {
            UpdateBuilder<Followee, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("id", followeeId);
            updateBuilder.updateColumnValue("archive", status);
            updateBuilder.update();

        } catch (SQLException e) {
            Crashlytics.log("archiveFollower error: " + followeeId + " : " + status);
        }
    }
}
