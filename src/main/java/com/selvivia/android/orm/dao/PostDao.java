/*
 * Gives Post rows the operations inherited from BaseDAO and adds no methods of its own.
 */
package com.selvivia.android.orm.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Post;

import java.sql.SQLException;

public class PostDao extends BaseDAO<Post, Integer> {

    public PostDao(ConnectionSource connectionSource, Class<Post> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
