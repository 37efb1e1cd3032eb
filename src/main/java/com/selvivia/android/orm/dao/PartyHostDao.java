/*
 * Stores PartyHost records through the save inherited from BaseDAO and offers inserts only.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.server.responses.PartyHost;

import java.sql.SQLException;

public class PartyHostDao extends BaseDAO<PartyHost, Integer> {

    public PartyHostDao(ConnectionSource connectionSource, Class<PartyHost> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns save's result, or 0 if save throws; Crashlytics gets only a fixed message, not the
     * exception.
     */
    public int insertPartyHost(PartyHost partyHost) {
        int feedId = 0;
        try {
            feedId = save(partyHost);
        } catch (SQLException e) {
            Crashlytics.log( "insertParty error: ");
        }
        return feedId;
    }
}
