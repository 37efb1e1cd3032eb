/*
 * Stores and reads PartyPhoto rows. Reads return only unarchived photos of one partyId, newest
 * createdAt first, either all or one window. A failed query is logged to Crashlytics and gives an
 * empty mutable list. archive changes the archive flag of rows matched by photoId instead of
 * removing them.
 */
package com.selvivia.android.orm.dao;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvivia.android.model.PartyPhoto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PartyPhotoDao extends BaseDAO<PartyPhoto, Integer> {

    public PartyPhotoDao(ConnectionSource connectionSource, Class<PartyPhoto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns save's result, or 0 when save throws after the exception is logged.
     */
    public int insertPartyPhoto(PartyPhoto partyPhoto) {
        int photoId = 0;
        try {
            photoId = save(partyPhoto);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return photoId;
    }

    /**
     * Unarchived photos of one party, newest first. An empty list is returned when the query
     * throws.
     */
    public ArrayList<PartyPhoto> getPartyPhotos(long partyId) {
        List<PartyPhoto> partyPhotos = null;
        QueryBuilder<PartyPhoto, Integer> queryBuilder = queryBuilder();

        try {
            partyPhotos = queryBuilder.orderBy("createdAt", false)
                    .where()
                    .eq("partyId", partyId)
                    .and().eq("archive", FALSE)
                    .query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            partyPhotos = new ArrayList<PartyPhoto>();
        } finally {
            queryBuilder = null;
        }
        return new ArrayList<PartyPhoto>(partyPhotos);
    }

    public ArrayList<PartyPhoto> getPartyPhotos(long partyId, long rows, long page) {
        List<PartyPhoto> partyPhotos = null;
        QueryBuilder<PartyPhoto, Integer> queryBuilder = queryBuilder();

        try {
            // offset takes page as a row count: rows 10 and page 30 return at most the 31st to
            // 40th photos. The order and filter match the unpaged overload.
            partyPhotos = queryBuilder.offset(page).limit(rows).orderBy("createdAt", false)
                    .where()
                    .eq("partyId", partyId)
                    .and().eq("archive", FALSE)
                    .query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            partyPhotos = new ArrayList<PartyPhoto>();
        } finally {
            queryBuilder = null;
        }
        // A fresh ArrayList lets the caller change the result freely.
        return new ArrayList<PartyPhoto>(partyPhotos);
    }

    /**
     * Matches on the photoId column, not the table id, and writes archive as given. SQL errors are
     * only printed, so nothing tells the caller whether a row changed.
     */
    public void archive(long photoId, int archive) {
        try {
            UpdateBuilder<PartyPhoto, Integer> updateBuilder = updateBuilder();
            updateBuilder.where().eq("photoId",photoId);
            updateBuilder.updateColumnValue("archive", archive);

            updateBuilder.update();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }
}
