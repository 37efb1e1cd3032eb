/*
 * Persists FetchRemoteFiltersResponse rows and returns every stored row at once, with no filter or
 * ordering. insertFS passes through BaseDAO.save, which updates an existing id and creates
 * otherwise, and returns 0 when SQLException is thrown. getAllFS returns an unmodifiable list,
 * which is empty rather than null when the query fails.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.FetchRemoteFiltersResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FSDao extends BaseDAO<FetchRemoteFiltersResponse,Integer> {

    public FSDao(ConnectionSource connectionSource, Class<FetchRemoteFiltersResponse> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int insertFS(FetchRemoteFiltersResponse item) {
        int success = 0;

        try {
            success = save(item);
        } catch (SQLException e) {
            Crashlytics.log("insertFeed error: ");
        }

        return success;
    }

    public List<FetchRemoteFiltersResponse> getAllFS() {
        QueryBuilder<FetchRemoteFiltersResponse, Integer> queryBuilder = queryBuilder();

        List<FetchRemoteFiltersResponse> items = null;
        try {
            try {
                items = queryBuilder.query();
            } catch (SQLException e) {
                items = new ArrayList<>();
                Crashlytics.log("getFeed error: ");
            }
        } finally {
        }
        return Collections.unmodifiableList(items);
    }
}
