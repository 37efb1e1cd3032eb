/*
 * Only name comes from the server. rowId is generated on insert and feed is set locally; Gson
 * skips feed because it is transient.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The event or place a feed item was posted at; its name is shown as the item's location. Stored
 * in the EventInfo table, one row per feed item (column feed_id), with a generated row id.
 */
@DatabaseTable(tableName = "EventInfo")
public class EventInfo {

    /**
     * Local row id; not named "id" so that an id in the server's JSON is not read into it.
     */
    @DatabaseField(generatedId = true)
    private long rowId;

    @DatabaseField
    private String name;

    /**
     * Transient, so Gson does not follow the link back to the feed item.
     */
    @DatabaseField(foreign = true)
    private transient FeedA feed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The feed link column is written from this field, so set it before saving the row.
     */
    public void setFeed(FeedA feed) {
        this.feed = feed;
    }
}
