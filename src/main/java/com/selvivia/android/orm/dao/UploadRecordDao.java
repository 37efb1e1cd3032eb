/*
 * Keeps PendingUploadRecordA rows keyed by String, adding them with create and reading all of them
 * back. Errors are swallowed without logging: insertRecord then returns INSERT_ERROR_ID and
 * getAllPendingRecords an empty list.
 */
package com.selvivia.android.orm.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.PendingUploadRecordA;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UploadRecordDao extends BaseDAO<PendingUploadRecordA, String> {
    /**
     * Sentinel that insertRecord returns when create throws; any other value is whatever create
     * returned.
     */
    public final static int INSERT_ERROR_ID = -16;
    public UploadRecordDao(ConnectionSource connectionSource, Class<PendingUploadRecordA> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public int insertRecord(PendingUploadRecordA pendingUploadRecord) {
        int id = INSERT_ERROR_ID;
        try {
            id = create(pendingUploadRecord);
        } catch (SQLException e) {

        }
        return id;
    }

    public List<PendingUploadRecordA> getAllPendingRecords() {
        List<PendingUploadRecordA> users;
        QueryBuilder<PendingUploadRecordA, String> queryBuilder = queryBuilder();

        try {
            // The query result is copied, so callers get a mutable list; no filter or ordering is
            // applied.
            users = new ArrayList<PendingUploadRecordA>(queryBuilder.query());
        } catch (SQLException e) {
            users = new ArrayList<PendingUploadRecordA>();
        } finally {
            queryBuilder = null;
        }

        return users;
    }
}
