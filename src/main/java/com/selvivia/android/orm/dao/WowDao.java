/*
 * Stores WowPost rows: insertWowFeed saves one, and getFeed returns all of them, newest createdAt
 * first, as a read-only list. Failures are logged to Crashlytics as fixed messages and become 0 or
 * an empty list.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.server.responses.WowPost;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WowDao extends BaseDAO<WowPost, Integer> {

    public WowDao(ConnectionSource connectionSource, Class<WowPost> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns save's result, or 0 when save throws.
     */
    public int insertWowFeed(WowPost wowPost) {
        int feedId = 0;
        try {
            feedId = save(wowPost);
        } catch (SQLException e) {
            Crashlytics.log( "insertFeed error: ");
        }
        return feedId;
    }

    public List <WowPost> getFeed(){
        List<WowPost> wowPosts;
        QueryBuilder<WowPost, Integer> queryBuilder = queryBuilder();

        try {
            wowPosts = queryBuilder.orderBy("createdAt", false).query();
        } catch (SQLException e) {
            wowPosts = new ArrayList<WowPost>();
            Crashlytics.log("getWow error: ");
        } finally {
            queryBuilder = null;
        }
        // Callers get an unmodifiable view, so changing it throws UnsupportedOperationException,
        // even on the empty failure path.
        return Collections.unmodifiableList(wowPosts);
    }
}
