/*
 * Records which selvivia items were viewed: insertViewedSelvivia saves a ViewedSelvivia row, and
 * getViewedSelvivia finds one by its selviviaId. Failures go to Crashlytics as short messages and
 * never reach the caller.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.ViewedSelvivia;

import java.sql.SQLException;

public class ViewedSelviviaDao extends BaseDAO<ViewedSelvivia, Integer> {

    public ViewedSelviviaDao(ConnectionSource connectionSource, Class<ViewedSelvivia> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns save's result, or 0 when save throws; only a fixed message is logged, not the
     * exception.
     */
    public int insertViewedSelvivia(ViewedSelvivia viewedSelvivia) {
        int feedId = 0;
        try {
            feedId = save(viewedSelvivia);
        } catch (SQLException e) {
            Crashlytics.log( "insertFeed error: ");
        }
        return feedId;
    }

    /**
     * Looks up by selviviaId, not the table id. A null result means not found or query failure;
     * callers cannot tell which.
     */
    public ViewedSelvivia getViewedSelvivia(long selviviaId) {
        ViewedSelvivia viewedSelvivia = null;
        QueryBuilder<ViewedSelvivia, Integer> queryBuilder = queryBuilder();

        try {
            viewedSelvivia = queryBuilder.where().eq("selviviaId", selviviaId).queryForFirst();
        } catch (SQLException e) {
            // The failing selviviaId is added to the log text so the lookup can be traced.
            Crashlytics.log("getFeed error: " + selviviaId);
        } finally {
            queryBuilder = null;
        }

        return viewedSelvivia;
    }
}
