/*
 * Row of a profile's follower list. The key and userId name the follower, profileUserId names the
 * followed profile, and relationshipCreatedAt and archive order and hide entries locally.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user following a profile user. The follower's id is the row key and is also kept as userId;
 * the user itself is stored in the User table.
 */
@DatabaseTable(tableName = "Follower")
public class Follower {

    /**
     * Keyed by the follower's id, so a follower has a single row whichever profile they follow.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private long userId;

    /**
     * Id of the user being followed.
     */
    @DatabaseField
    private long profileUserId;

    /**
     * ISO date-time the follow started; lists are ordered by it.
     */
    @DatabaseField
    private String relationshipCreatedAt;

    /**
     * BaseDAO.TRUE for a follow undone locally, BaseDAO.FALSE otherwise.
     */
    @DatabaseField
    private int archive;

    public long getId() {
        return id;
    }

    /**
     * Nothing here keeps id and userId equal; callers set both to the follower's id.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setProfileUserId(long profileUserId) {
        this.profileUserId = profileUserId;
    }

    public void setRelationshipCreatedAt(String relationshipCreatedAt) {
        this.relationshipCreatedAt = relationshipCreatedAt;
    }

    /**
     * Takes BaseDAO.TRUE or BaseDAO.FALSE; other values are not rejected.
     */
    public void setArchive(int archive) {
        this.archive = archive;
    }
}
