/*
 * Reads and writes Party rows through ORMLite builders on top of BaseDAO. Both getParties
 * overloads return only one user's unarchived parties, either all of them by newest createdAt or
 * one window by descending id. A failed query gives an empty mutable list instead of an exception.
 * archiveParty changes the archive column in place rather than deleting the row.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.Party;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PartyDao extends BaseDAO<Party, Integer> {

    public PartyDao(ConnectionSource connectionSource, Class<Party> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns whatever save gives back, or 0 when save throws; the exception goes only to
     * Crashlytics.
     */
    public int insertParty(Party partyBase) {
        int partyId = 0;
        try {
            partyId = save(partyBase);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return partyId;
    }

    public ArrayList<Party> getParties(long userId) {
        List<Party> parties;
        QueryBuilder<Party, Integer> queryBuilder = queryBuilder();

        try {
            // The false argument sorts descending, so the newest createdAt comes first; comparing
            // archive with FALSE drops archived parties.
            parties = queryBuilder.orderBy("createdAt", false)
                    .where()
                    .eq("userId", userId)
                    .and().eq("archive", FALSE)
                    .query();
        } catch (SQLException e) {
            parties = new ArrayList<Party>();
        } finally {
            queryBuilder = null;
        }
        return new ArrayList<Party>(parties);
    }

    public ArrayList<Party> getParties(long userId, long rows, long page) {
        List<Party> parties;
        QueryBuilder<Party, Integer> queryBuilder = queryBuilder();

        try {
            // page is used directly as the row offset, so it counts rows: rows 20 and page 40 skip
            // 40 rows and return at most the next 20.
            parties = queryBuilder.offset(page).limit(rows).orderBy("id", false)
                    .where()
                    .eq("userId", userId)
                    .and().eq("archive", FALSE)
                    .query();
        } catch (SQLException e) {
            parties = new ArrayList<Party>();
        } finally {
            queryBuilder = null;
        }
        return new ArrayList<Party>(parties);
    }

    public ArrayList<Party> getPartiesLessThan(int rows) {
        List<Party> parties;
        QueryBuilder<Party, Integer> queryBuilder = queryBuilder();

        try {
            // rows is compared with the id column, so every party with a lower id comes back,
            // archived or not, unordered.
            parties = queryBuilder.where().lt("id",rows).query();
        } catch (SQLException e) {
            parties = new ArrayList<Party>();
        } finally {
            queryBuilder = null;
        }
        return new ArrayList<Party>(parties);
    }

    /**
     * An SQL error is only printed, so the caller cannot tell whether any row changed.
     */
    public void archiveParty(long partyId, int archiveValue) {
        try {
            UpdateBuilder<Party, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("id", partyId);
            updateBuilder.updateColumnValue("archive", archiveValue);
            updateBuilder.update();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }
}
