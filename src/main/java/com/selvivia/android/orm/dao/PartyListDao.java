/*
 * Keeps PartyCover rows: inserts go through save, and getPartyList reads back every row, newest
 * createdAt first, as a read-only list. Errors are logged to Crashlytics as fixed messages and
 * never thrown.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.server.responses.PartyCover;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartyListDao extends BaseDAO<PartyCover, Integer> {

    public PartyListDao(ConnectionSource connectionSource, Class<PartyCover> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns save's result, or 0 when save throws.
     */
    public int insertPartyCover(PartyCover partyCover) {
        int feedId = 0;
        try {
            feedId = save(partyCover);
        } catch (SQLException e) {
            Crashlytics.log( "insertParty error: ");
        }
        return feedId;
    }

    public List<PartyCover> getPartyList() {
        List<PartyCover> partyCovers;
        QueryBuilder<PartyCover, Integer> queryBuilder = queryBuilder();

        try {
            partyCovers = queryBuilder.orderBy("createdAt", false).query();
        } catch (SQLException e) {
            partyCovers = new ArrayList<PartyCover>();
            Crashlytics.log("getPartyList error: ");
        } finally {
            queryBuilder = null;
        }
        // The unmodifiable wrapper makes a caller's add or remove throw
        // UnsupportedOperationException; on failure this is an empty read-only list.
        return Collections.unmodifiableList(partyCovers);
    }
}
