/*
 * Stores Follower rows for each profile user and reads them back, skipping archived rows in the
 * per-profile queries. insertFollower upserts through BaseDAO.save, reports any exception to
 * Crashlytics and returns 0 in that case. The read methods swallow SQLException without logging
 * and return null or an empty mutable copy. archiveFollower only prints the stack trace when it
 * fails.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Follower;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FollowerDao extends BaseDAO<Follower,Integer> {

    public FollowerDao(ConnectionSource connectionSource, Class<Follower> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertFollower(Follower item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return success;
    }

    /**
     * All three conditions must hold: id equals userId, the row belongs to profileUserId, and
     * archive is FALSE; otherwise the result is null.
     */
    public Follower getFollower(long profileUserId, long userId) {
        QueryBuilder<Follower, Integer> queryBuilder = queryBuilder();

        Follower item = null;
        try {
            item = queryBuilder.where().eq("id",userId).and()
                    .eq("profileUserId", profileUserId).and()
                    .eq("archive", FALSE).queryForFirst();
        } catch (SQLException e) {
        } finally {
        }
        return item;
    }

    public ArrayList<Follower> getFollowers(long profileUserId) {
        QueryBuilder<Follower, Integer> queryBuilder = queryBuilder();

        List<Follower> items = null;
        try {
            try {
                // Sorted newest relationship first; any query error yields an empty list.
                items = queryBuilder.orderBy("relationshipCreatedAt", false).where()
                        .eq("profileUserId", profileUserId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    public ArrayList<Follower> getFollowers(long profileUserId, long limit, long offset) {
        QueryBuilder<Follower, Integer> queryBuilder = queryBuilder();

        List<Follower> items = null;
        try {
            try {
                // Offset skips rows after sorting, so limit 10 with offset 0 gives the ten newest
                // non-archived followers.
                items = queryBuilder.offset(offset).limit(limit).orderBy("relationshipCreatedAt", false).where()
                        .eq("profileUserId", profileUserId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    /**
     * Returns every row with an id strictly above followerId, archived ones included and in no set
     * order; with followerId 5, a row with id 5 is left out and a row with id 6 is included.
     */
    public ArrayList<Follower> getFollowersGreaterThan(int followerId) {
        QueryBuilder<Follower, Integer> queryBuilder = queryBuilder();

        List<Follower> items = null;
        try {
            try {
                items = queryBuilder.where().gt("id", followerId).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }

        return new ArrayList<>(items);
    }


    /**
     * Writes status into archive for the row with this id; only FALSE keeps the row visible to the
     * per-profile reads.
     */
    public void archiveFollower(long followerId, int status) {
        try {
            UpdateBuilder<Follower, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("id", followerId);
            updateBuilder.updateColumnValue("archive",status);
            updateBuilder.update();

        } catch (SQLException se) {
            se.printStackTrace();
        }
    }
}
