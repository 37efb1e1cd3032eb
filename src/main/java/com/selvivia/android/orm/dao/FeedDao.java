/*
 * Persists FeedA rows and fetches them either as a whole list or singly by slug or id. insertFeed
 * upserts through BaseDAO.save and yields 0 on SQLException. The list read sorts newest first by
 * createdAt and comes back unmodifiable, and empty on error. The single lookups return null both
 * when nothing matches and when the query throws.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.FeedA;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedDao extends BaseDAO<FeedA,Integer> {

    public FeedDao(ConnectionSource connectionSource, Class<FeedA> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertFeed(FeedA item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.log("insertFeed error: ");
        }

        return success;
    }

    public List<FeedA> getFeed() {
        QueryBuilder<FeedA, Integer> queryBuilder = queryBuilder();

        List<FeedA> items = null;
        try {
            try {
                // Passing false makes the order descending, so the most recent feed comes first.
                items = queryBuilder.orderBy("createdAt", false).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("getFeed error: ");
            }
        } finally {
        }
        return Collections.unmodifiableList(items);
    }

    public FeedA getFeed(String slug) {
        QueryBuilder<FeedA, Integer> queryBuilder = queryBuilder();

        FeedA item = null;
        try {
            try {
                // Matches on slug and takes the first row; if slugs repeat, which row is returned
                // depends on the database order.
                item = queryBuilder.where().eq("slug",slug).queryForFirst();
            } catch (SQLException e) {
                Crashlytics.log("getFeed error: " + slug);
            }
        } finally {
        }
        return item;
    }

    public FeedA getFeed(long feedId) {
        QueryBuilder<FeedA, Integer> queryBuilder = queryBuilder();

        FeedA item = null;
        try {
            try {
                // Finds the row through a where clause on the id column; the result is null when
                // no row has this id or the query fails.
                item = queryBuilder.where().eq("id",feedId).queryForFirst();
            } catch (SQLException e) {
                Crashlytics.log("getFeed error: " + feedId);
            }
        } finally {
        }
        return item;
    }
}
