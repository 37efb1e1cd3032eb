/*
 * Only a primary key is mapped, which is all ORMLite needs to address and clear the table.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An older feed table; it is only emptied when the database is cleared.
 */
@DatabaseTable(tableName = "FeedLong")
public class FeedLong {

    @DatabaseField(id = true)
    private long id;

}
