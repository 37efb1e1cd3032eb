/*
 * Reads and writes CommentSample rows through ORMLite, and every read hides rows whose archive
 * column is not FALSE (0). Inserts go through BaseDAO.save, which updates when the id already
 * exists and creates otherwise. Reads filter by feed_id or by slug and sort oldest first by
 * createdAt. Each method catches SQLException itself and logs it to Crashlytics instead of
 * throwing, so callers cannot tell a failure from having no data.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.CommentSample;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentSampleDao extends BaseDAO<CommentSample,Integer> {

    public CommentSampleDao(ConnectionSource connectionSource, Class<CommentSample> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the row count from save, or 0 when save throws.
     */
    public int insertCommentSample(CommentSample item) {
        int success = 0;
        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.log("Error inserting comment sample");
        }
        return success;
    }

    /**
     * Returns the non-archived comments for one feed as an array, oldest first; when the query
     * fails the array is empty.
     */
    public CommentSample[] getCommentSample(long feedId) {
        QueryBuilder<CommentSample, Integer> queryBuilder = queryBuilder();
        List<CommentSample> items = null;
        try {
            try {
                items = queryBuilder.orderBy("createdAt", true).where()
                        .eq("feed_id",feedId).and().eq("archive",FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("Error getting comment sample. feedid: " + feedId);
            }
        } finally {
        }
        return items.toArray(new CommentSample[items.size()]);
    }

    public List<CommentSample> getCommentSample(String slug) {
        QueryBuilder<CommentSample, Integer> queryBuilder = queryBuilder();
        List<CommentSample> items = null;
        try {
            try {
                items = queryBuilder.orderBy("createdAt", true).where()
                        .eq("slug",slug).and().eq("archive",FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("Error getting comment sample: " + slug);
            }
        } finally {
        }
        // The returned list is read-only, so add or remove calls on it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    public List<CommentSample> getCommentSample(String slug, long limit, long offset) {
        QueryBuilder<CommentSample, Integer> queryBuilder = queryBuilder();
        List<CommentSample> items = null;
        try {
            try {
                // Offset and limit apply after the ordering, so offset 40 with limit 20 gives the
                // 41st to 60th oldest matching comments for the slug.
                items = queryBuilder.offset(offset).limit(limit).orderBy("createdAt", true).where()
                        .eq("slug", slug).and().eq("archive", FALSE).query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("Error getting comment sample: " + slug + " : " + limit + " : " + offset);
            }
        } finally {
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Writes status into archive on the row whose id is commentId. Any status other than FALSE (0)
     * drops the row from this class's reads, and FALSE brings it back.
     */
    public void archiveComments(long commentId, int status) {
        try {
            UpdateBuilder<CommentSample, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("id",commentId);
            updateBuilder.updateColumnValue("archive",status);
            updateBuilder.update();

        } catch (SQLException e) {
            Crashlytics.log("Error archiving comments: " + commentId);
        }
    }
}
