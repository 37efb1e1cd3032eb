/*
 * Reads and writes PhotoA rows, swallowing every SQLException without logging. On failure inserts
 * return 0, list reads an empty list, getPhoto null and getPostId 0. getPhoto matches a column the
 * caller chooses, while getPostId reads the raw post_id text and turns it into an int.
 */
package com.selvivia.android.orm.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.PhotoA;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhotoDao extends BaseDAO<PhotoA, Integer> {

    public PhotoDao(ConnectionSource connectionSource, Class<PhotoA> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns save's result, or 0 when save throws.
     */
    public int insertPhoto(PhotoA photo) {
        int photoId = 0;
        try {
            photoId = save(photo);
        } catch (SQLException e) {

        }
        return photoId;
    }

    public ArrayList<PhotoA> getPhotos() {
        List<PhotoA> photos;
        QueryBuilder<PhotoA, Integer> queryBuilder = queryBuilder();

        try {
            // Every row, with no filter or ordering.
            photos = queryBuilder.query();
        } catch (SQLException e) {
            photos = new ArrayList<PhotoA>();

        } finally {
            queryBuilder = null;
        }

        return new ArrayList<PhotoA>(photos);
    }

    /**
     * One page of the user's photos, in the order getPhotos gives them; empty if the query fails.
     */
    public ArrayList<PhotoA> getPhotos(long userId, long limit, long offset) {
        List<PhotoA> photos;
        QueryBuilder<PhotoA, Integer> queryBuilder = queryBuilder();

        try {
            // offset counts rows, not pages: limit 20 and offset 40 skip 40 of the user's photos
            // and return at most 20.
            photos = queryBuilder.offset(offset).limit(limit).where().eq("userId", userId).query();
        } catch (SQLException e) {
            photos = new ArrayList<PhotoA>();

        } finally {
            queryBuilder = null;
        }

        return new ArrayList<PhotoA>(photos);
    }

    /**
     * columnName picks the column compared with id. Returns the first match, or null when nothing
     * matches or the query fails.
     */
    public PhotoA getPhoto(long id, String columnName) {
        PhotoA photoA = null;
        QueryBuilder<PhotoA, Integer> queryBuilder = queryBuilder();

        try {
            photoA = queryBuilder.where().eq(columnName, id).queryForFirst();
        } catch (SQLException e) {

        } finally {
            queryBuilder = null;
        }

        return photoA;
    }

    public int getPostId(int photoId) {
        int postId = 0;
        String[] tmp = null;
        QueryBuilder<PhotoA, Integer> queryBuilder = queryBuilder();
        try {
            // this get you the raw values which are returned by the database
            tmp = queryBuilder.selectColumns("post_id").where().eq("id",photoId).queryRawFirst();
            // A SQL NULL or the text "null" becomes "0", so parseInt below yields 0 instead of
            // failing.
            if(tmp != null && (tmp[0] == null || tmp[0].equalsIgnoreCase("null")))
                tmp[0] = "0";

        } catch (SQLException e) {
        }
        // no matching row or a failed query
        if (tmp == null)
            return postId;
        // Any other value is parsed as is, so post_id must hold integer text here.
        postId = Integer.parseInt(tmp[0]);
        return postId;
    }
}
