/*
 * Stores Like rows for each user and reads them back, skipping archived rows in the per-user
 * queries. insertLike upserts through BaseDAO.save and reports errors to Crashlytics. Every read
 * swallows SQLException without logging, returning null for the single lookup and an empty mutable
 * list otherwise.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Like;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LikeDao extends BaseDAO<Like,Integer> {

    public LikeDao(ConnectionSource connectionSource, Class<Like> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertLike(Like item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return success;
    }

    /**
     * Returns null when no like has this id or the query fails; the archive column is not checked.
     */
    public Like getLike(int id) {
        QueryBuilder<Like, Integer> queryBuilder = queryBuilder();

        Like item = null;
        try {
            item = queryBuilder.where().eq("id",id).queryForFirst();
        } catch (SQLException e) {
        } finally {
        }
        return item;
    }

    public ArrayList<Like> getLikes(long userId) {
        QueryBuilder<Like, Integer> queryBuilder = queryBuilder();

        List<Like> items = null;
        try {
            try {
                items = queryBuilder.orderBy("createdAt", false).where()
                        .eq("userId", userId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    public ArrayList<Like> getLikes(long userId, long limit, long offset) {
        QueryBuilder<Like, Integer> queryBuilder = queryBuilder();

        List<Like> items = null;
        try {
            try {
                // The paged form sorts by id descending rather than by createdAt, so its pages
                // follow id order and can differ from getLikes(long) when id order and createdAt
                // order disagree.
                items = queryBuilder.offset(offset).limit(limit).orderBy("id", false).where()
                        .eq("userId", userId).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    /**
     * Returns every like with an id strictly below likeId, archived or not, in no set order;
     * likeId 1 returns only rows with ids of 0 or below.
     */
    public ArrayList<Like> getLikesLessThan(int likeId) {
        QueryBuilder<Like, Integer> queryBuilder = queryBuilder();

        List<Like> items = null;
        try {
            try {
                items = queryBuilder.where().lt("id", likeId).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
            }
        } finally {
        }
        return new ArrayList<>(items);
    }

    /**
     * Writes status into archive; any value other than FALSE (0) drops the like from both getLikes
     * queries.
     */
    public void archiveLike(long likeId, int status) {
        try {
            UpdateBuilder<Like, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("id",likeId);
            updateBuilder.updateColumnValue("archive",status);
            updateBuilder.update();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }
}
