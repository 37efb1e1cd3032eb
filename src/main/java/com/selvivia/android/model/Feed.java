/*
 * Holds only a primary key so ORMLite can still address the table; no other data is mapped.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The older feed table, superseded by FeedA; it is only emptied on upgrade.
 */
@DatabaseTable(tableName = "Feed")
public class Feed {

    @DatabaseField(id = true)
    private long id;

}
