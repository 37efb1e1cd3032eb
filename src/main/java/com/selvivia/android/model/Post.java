/*
 * Declares a Post table with only an id key, which is enough for ORMLite to create and clear it.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The Post table, created and emptied with the others; nothing reads or writes rows.
 */
@DatabaseTable(tableName = "Post")
public class Post {

    @DatabaseField(id = true)
    private long id;

}
