/*
 * Stores and reads User rows, swallowing every SQLException without logging. On failure insertUser
 * returns 0, getUsers an empty list and getUser null.
 */
package com.selvivia.android.orm.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDao extends BaseDAO<User, Integer> {

    public UserDao(ConnectionSource connectionSource, Class<User> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public int insertUser(User user) {
        int userId = 0;
        try {
            userId = save(user);
        } catch (SQLException e) {

        }
        return userId;
    }

    public ArrayList<User> getUsers() {
        List<User> users;
        QueryBuilder<User, Integer> queryBuilder = queryBuilder();

        try {
            // The result is copied here and again on return, so the caller's list is mutable and
            // belongs to it alone.
            users = new ArrayList<User>(queryBuilder.query());
        } catch (SQLException e) {
            users = new ArrayList<User>();

        } finally {
            queryBuilder = null;
        }

        return new ArrayList<User>(users);
    }

    /**
     * columnName picks the column compared with id. Returns the first match, or null when nothing
     * matches or the query fails; callers cannot tell these two cases apart.
     */
    public User getUser(long id, String columnName) {
        User user = null;
        QueryBuilder<User, Integer> queryBuilder = queryBuilder();

        try {
            user = queryBuilder.where().eq(columnName, id).queryForFirst();
        } catch (SQLException e) {

        } finally {
            queryBuilder = null;
        }

        return user;
    }
}
